/*
 * Lists Bluetooth LE devices that advertise one service, then hands the tapped one to the Android
 * MIDI service. Each onResume checks three things in turn: runtime permissions, a Bluetooth
 * adapter, and Bluetooth being on. Only when all three pass does it start a filtered scan, and a
 * request still unmet on its second pass closes the screen. Scan results grow `devices` and the
 * list adapter together, so a row's position indexes `devices`. The scan stops on pause and before
 * a device is opened, and the open callback finishes the activity whatever the outcome.
 */
package net.raltenix.midiconnector;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The older Bluetooth MIDI scanner: a plain list of the Bluetooth LE MIDI devices found while it
 * is shown. A tap opens the device through the MIDI service and closes the screen. It asks for
 * the missing permission, and for Bluetooth to be turned on, before it scans.
 */
public class DeviceScanActivity extends AppCompatActivity {
    /**
     * Only advertisements carrying this service UUID reach scanCallback, through the ScanFilter
     * built in onResume.
     */
    private static final ParcelUuid MIDI_SERVICE_UUID = ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    private static final int REQUEST_PERMISSIONS = 1;

    /** Opened devices stay open for the life of the app, so that they stay on the MIDI screen. */
    private static final List<MidiDevice> openedDevices = Collections.synchronizedList(new ArrayList<>());

    /**
     * Kept in the same order as the adapter's rows, because the item click listener maps a row
     * position straight to an entry here.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    private BluetoothLeScanner scanner;
    /** Each request is made once: still missing when the screen comes back, it was refused. */
    private boolean permissionsRequested;
    private boolean enableRequested;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A repeat result for a listed device adds no second row, which keeps the rows and
            // `devices` the same length.
            if (!devices.contains(device)) {
                devices.add(device);
                String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
                // Row text is the advertised name and the address on two lines, or the address
                // alone when the scan record or its name is missing; a name of MyKeys gives
                // "MyKeys\n" followed by the address.
                listAdapter.add((name == null ? "" : name + "\n") + device.getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(listAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(devices.get(position)));
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From API level S, scanning and connecting need the two Bluetooth permissions; below it,
        // BLE scans need fine location instead.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // onResume runs again when the permission dialog closes
                if (permissionsRequested) {
                    finish();
                } else {
                    permissionsRequested = true;
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
                }
                return;
            }
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // No adapter means no Bluetooth on the device, so the screen stays open with an empty list
        // and no scan.
        if (adapter == null) {
            return;
        }
        if (!adapter.isEnabled()) {
            if (enableRequested) {
                finish();
            } else {
                enableRequested = true;
                // Like the permission dialog, the enable screen comes back through onResume, which
                // then either scans or, with Bluetooth still off, finishes.
                startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        // getBluetoothLeScanner can give null while Bluetooth is off, so the scan starts only with
        // a scanner, and stopScan then finds scanner null and does nothing.
        if (scanner != null) {
            scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setServiceUuid(MIDI_SERVICE_UUID).build()),
                    new ScanSettings.Builder().build(), scanCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each onResume starts a new scan, so pausing must stop it to keep starts and stops
        // paired.
        stopScan();
    }

    private void stopScan() {
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                // Bluetooth went off: the scan has ended anyway
            }
            // Cleared so that a second call, such as onPause after open, does nothing.
            scanner = null;
        }
    }

    private void open(BluetoothDevice device) {
        MidiManager midiManager = (MidiManager) getSystemService(Context.MIDI_SERVICE);
        if (midiManager == null) {
            return;
        }
        stopScan();
        // The callback runs on the main looper through this Handler; a null device (a failed open)
        // is not kept, but the screen finishes either way.
        midiManager.openBluetoothDevice(device, midiDevice -> {
            if (midiDevice != null) {
                openedDevices.add(midiDevice);
            }
            finish();
        }, new Handler(Looper.getMainLooper()));
    }
}
