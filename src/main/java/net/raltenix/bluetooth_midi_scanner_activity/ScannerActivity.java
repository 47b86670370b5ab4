/*
 * Drives the scanner screen from one method, updateState, which every event feeds into: start,
 * permission results, Bluetooth and location broadcasts, scan failures, list changes, refresh and
 * a failed open. It reads the permission and adapter state, picks which panel to show, and starts
 * or stops the LE scan so that a scan runs only while the permissions are granted and the adapter
 * is on. Scan results go from the ScanCallback into DevicesLiveData. Each list that
 * DevicesLiveData posts feeds the adapter and also triggers another updateState call. The scanner
 * field also serves as the "scan running" flag for startScan, stopScan and the progress view.
 */
package net.raltenix.bluetooth_midi_scanner_activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import net.raltenix.bluetooth_midi_scanner_activity.adapter.DevicesAdapter;
import net.raltenix.bluetooth_midi_scanner_activity.adapter.DiscoveredBluetoothDevice;
import net.raltenix.bluetooth_midi_scanner_activity.databinding.ActivityScannerBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scans for Bluetooth LE MIDI devices while it is shown and lists them; a tap opens the device
 * through the MIDI service, so that it shows up among the MIDI devices, and closes the screen.
 * Until a scan can run it shows what is missing: the Bluetooth permission (Android 12 and newer),
 * the location permission (older versions) or Bluetooth itself.
 */
public class ScannerActivity extends AppCompatActivity implements DevicesAdapter.OnItemClickListener {
	/**
	 * Scan filter value: only advertisements that list this service UUID reach scanCallback.
	 */
	public static final ParcelUuid MIDI_SERVICE_UUID = ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
	private static final int REQUEST_PERMISSIONS = 1;

	/** Opened devices stay open for the life of the app, so that they stay on the MIDI screen. */
	private static final List<MidiDevice> openedDevices = Collections.synchronizedList(new ArrayList<>());

	private ActivityScannerBinding binding;
	private final DevicesLiveData devicesLiveData = new DevicesLiveData();
	/**
	 * Non-null while a scan started by startScan is taken to be running; startScan, stopScan,
	 * onScanFailed and the scanning view in updateState all rely on this.
	 */
	private BluetoothLeScanner scanner;

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// deviceDiscovered is synchronized and posts its list, so this call need not come on
			// the main thread.
			devicesLiveData.deviceDiscovered(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			// Batched results take the same path one at a time, so a device already listed just
			// gets updated.
			for (ScanResult result : results) {
				devicesLiveData.deviceDiscovered(result);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			// With scanner cleared, updateState tries startScan again at once if permissions and
			// Bluetooth still allow it, and otherwise hides the scanning view.
			scanner = null;
			updateState();
		}
	};

	/**
	 * Registered only between onStart and onStop; Bluetooth on/off and location provider changes
	 * re-run updateState, so the panels and the scan follow them.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateState();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = ActivityScannerBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		setSupportActionBar(binding.toolbar);

		DevicesAdapter adapter = new DevicesAdapter(this, devicesLiveData);
		adapter.setOnItemClickListener(this);
		binding.recyclerViewBleDevices.setLayoutManager(new LinearLayoutManager(this));
		binding.recyclerViewBleDevices.setAdapter(adapter);
		// Each posted list re-runs updateState, which swaps the no-devices panel for the list once
		// the first device arrives.
		devicesLiveData.observe(this, devices -> updateState());

		// Stopping first leaves scanner null, so updateState starts a fresh scan over the emptied
		// list; the pull spinner is hidden at once, and the scanning view shows the running scan.
		binding.refreshLayout.setOnRefreshListener(() -> {
			stopScan();
			devicesLiveData.clear();
			updateState();
			binding.refreshLayout.setRefreshing(false);
		});
		binding.bluetoothOff.actionEnableBluetooth.setOnClickListener(v ->
				startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)));
		// Both grant buttons request the same version-dependent set; the answer comes back through
		// onRequestPermissionsResult.
		binding.noBluetoothPermission.actionGrantBluetoothPermission.setOnClickListener(v ->
				ActivityCompat.requestPermissions(this, requiredPermissions(), REQUEST_PERMISSIONS));
		binding.noLocationPermission.actionGrantLocationPermission.setOnClickListener(v ->
				ActivityCompat.requestPermissions(this, requiredPermissions(), REQUEST_PERMISSIONS));
		// Opens this app's system details page, where the permissions can be granted by hand.
		binding.noBluetoothPermission.actionPermissionSettings.setOnClickListener(v -> openAppSettings());
		binding.noLocationPermission.actionPermissionSettings.setOnClickListener(v -> openAppSettings());
		binding.noDevices.actionEnableLocation.setOnClickListener(v ->
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		// The receiver is registered before the first updateState, so no change is lost between
		// that check and registration.
		registerReceiver(stateReceiver, filter);
		updateState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The scan runs only while the screen is started; onStart's updateState starts it again.
		unregisterReceiver(stateReceiver);
		stopScan();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// updateState reads the permissions afresh, whatever grantResults holds.
		updateState();
	}

	@Override
	public void onItemClick(DiscoveredBluetoothDevice device) {
		MidiManager midiManager = (MidiManager) getSystemService(Context.MIDI_SERVICE);
		if (midiManager == null) {
			return;
		}
		// The scan stops before the open and stays stopped on success, since the screen then
		// finishes.
		stopScan();
		// The result is delivered on the main looper, so finish, the Toast and updateState run on
		// the UI thread.
		midiManager.openBluetoothDevice(device.getDevice(), midiDevice -> {
			if (midiDevice != null) {
				openedDevices.add(midiDevice);
				finish();
			} else {
				// A null device means the open failed; scanner is already null from stopScan, so
				// updateState restarts the scan.
				Toast.makeText(this, R.string.scanner_open_failed, Toast.LENGTH_SHORT).show();
				updateState();
			}
		}, new Handler(Looper.getMainLooper()));
	}

	private static String[] requiredPermissions() {
		// Android 12 (API 31) and newer use the Bluetooth runtime permissions; older versions need
		// fine location to scan.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
		}
		return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
	}

	private boolean permissionsGranted() {
		// Every listed permission must be granted; the first missing one gives false.
		for (String permission : requiredPermissions()) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	private boolean locationEnabled() {
		// From Android 12 location is not required, so the no-location hint is never shown there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return true;
		}
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return lm != null && LocationManagerCompat.isLocationEnabled(lm);
	}

	private BluetoothAdapter bluetoothAdapter() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// Null when there is no Bluetooth service or adapter; updateState then treats Bluetooth as
		// off.
		return manager == null ? null : manager.getAdapter();
	}

	private void openAppSettings() {
		startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", getPackageName(), null)));
	}

	/** Shows the one state that applies now, and starts or stops the scan to match. */
	private void updateState() {
		boolean granted = permissionsGranted();
		BluetoothAdapter adapter = bluetoothAdapter();
		boolean bluetoothOn = adapter != null && adapter.isEnabled();
		boolean needsBluetoothPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

		// At most one of these three panels shows: without permissions the Android version picks
		// which permission panel appears. With them, the Bluetooth panel appears only when the
		// adapter is off or missing.
		binding.noBluetoothPermission.getRoot().setVisibility(!granted && needsBluetoothPermission ? View.VISIBLE : View.GONE);
		binding.noLocationPermission.getRoot().setVisibility(!granted && !needsBluetoothPermission ? View.VISIBLE : View.GONE);
		binding.bluetoothOff.getRoot().setVisibility(granted && !bluetoothOn ? View.VISIBLE : View.GONE);

		// startScan returns at once when a scan is already running, so repeated updateState calls
		// keep a single scan.
		if (granted && bluetoothOn) {
			startScan(adapter);
		} else {
			stopScan();
		}
		// This value can lag behind a postValue not yet delivered; the observer calls updateState
		// again when it lands.
		List<DiscoveredBluetoothDevice> devices = devicesLiveData.getValue();
		boolean empty = devices == null || devices.isEmpty();
		boolean ready = granted && bluetoothOn;
		// Tied to an actual running scan, not to ready: if no LE scanner could be had, the
		// scanning view stays hidden.
		binding.stateScanning.setVisibility(scanner != null ? View.VISIBLE : View.GONE);
		// Example: granted, Bluetooth on, no results yet gives the scanning view and the
		// no-devices panel with the list hidden; the first device swaps the panel for the list.
		binding.noDevices.getRoot().setVisibility(ready && empty ? View.VISIBLE : View.GONE);
		// Set on every pass, but only seen inside the no-devices panel.
		binding.noDevices.noLocation.setVisibility(locationEnabled() ? View.GONE : View.VISIBLE);
		binding.refreshLayout.setVisibility(ready && !empty ? View.VISIBLE : View.GONE);
	}

	private void startScan(BluetoothAdapter adapter) {
		// Avoids a second startScan with the same callback while one scan runs.
		if (scanner != null) {
			return;
		}
		BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
		// A null LE scanner leaves scanner null, so no scan is started and no scanning view is
		// shown.
		if (leScanner == null) {
			return;
		}
		List<ScanFilter> filters = Collections.singletonList(
				new ScanFilter.Builder().setServiceUuid(MIDI_SERVICE_UUID).build());
		ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
		scanner = leScanner;
		leScanner.startScan(filters, settings, scanCallback);
	}

	private void stopScan() {
		if (scanner != null) {
			try {
				scanner.stopScan(scanCallback);
			} catch (SecurityException | IllegalStateException e) {
				// the permission was taken back or Bluetooth went off: the scan has ended anyway
			}
			// Cleared even when stopScan threw, so the next startScan begins a new scan.
			scanner = null;
		}
	}
}
