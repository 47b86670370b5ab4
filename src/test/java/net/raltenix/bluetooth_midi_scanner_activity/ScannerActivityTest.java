/*
 * Drives the two Bluetooth MIDI scanning screens under Robolectric, with permissions and the
 * adapter's enabled state set through shadows. Results are checked by reading the names of the
 * input ports reported by a MidiConnectorService created in setUp. Each test grants or withholds
 * the scan and connect permissions before building its activity. A click on the one listed device
 * must finish the screen and leave that device among the service's inputs.
 */
package net.raltenix.bluetooth_midi_scanner_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.media.midi.MidiDeviceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.raltenix.midiconnector.DeviceScanActivity;
import net.raltenix.midiconnector.MidiConnectorService;
import net.raltenix.midiconnector.miditools.MidiPortWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The scanners find the stand-in BLE MIDI device (net.raltenix.host) and open it as a MIDI device. */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MidiConnectorService midi;

    @Before
    public void setUp() {
        // The local binder returned by onBind hands back the service object itself, with no
        // bindService call or ServiceConnection.
        midi = ((MidiConnectorService.LocalBinder) Robolectric.buildService(MidiConnectorService.class)
                .create().get().onBind(new Intent())).getService();
    }

    private void bluetoothOn(boolean on) {
        // The shadow's enabled flag is what the activity sees when it asks the system adapter
        // whether Bluetooth is on.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(on);
    }

    private List<String> midiInputNames() {
        List<String> names = new ArrayList<>();
        // Each input port is named from its device's PROPERTY_NAME, so the list holds one entry
        // per port and may repeat a device name.
        for (MidiPortWrapper p : midi.getInputPorts()) {
            names.add(p.getDeviceInfo().getProperties().getString(MidiDeviceInfo.PROPERTY_NAME));
        }
        return names;
    }

    @Test
    public void showsWhatIsMissingBeforeItScans() {
        bluetoothOn(false);
        ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class).setup();
        ScannerActivity activity = controller.get();
        // With no permissions granted, only the permission notice shows, even though Bluetooth is
        // also off. The missing permission is reported first.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_bluetooth_permission).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bluetooth_off).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Cycling through pause, stop, start and resume makes the activity check its state again
        // once permissions are granted. After that, only Bluetooth being off is reported.
        controller.pause().stop().start().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.no_bluetooth_permission).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bluetooth_off).getVisibility());
    }

    @Test
    public void findsTheBleMidiDeviceAndOpensIt() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        bluetoothOn(true);
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // Idling the main looper lets posted scan results reach the list before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.recycler_view_ble_devices);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refresh_layout).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        // getChildAt(0) needs the list to have laid out its row, which the setup and the idle
        // above provide.
        View item = list.getChildAt(0);
        assertEquals("Stand-in BLE MIDI", ((TextView) item.findViewById(R.id.device_name)).getText().toString());

        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the click, the screen finishes itself and the device appears among the service's
        // inputs.
        assertTrue(activity.isFinishing());
        assertTrue(midiInputNames().contains("Stand-in BLE MIDI"));
    }

    @Test
    public void theOlderScannerFindsAndOpensItToo() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        bluetoothOn(true);
        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        // The older scanner puts a ListView directly into the content frame, so the test finds it
        // as that frame's first child rather than by id.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());

        // A null view and id 0 are enough here, because only the position chooses the device.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(midiInputNames().contains("Stand-in BLE MIDI"));
    }
}
