package net.raltenix.bluetooth_midi_scanner_activity.adapter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A device found by the scanner, with its advertised name and its last signal strength. Two
 * entries are the same device when their Bluetooth devices are equal.
 */
public class DiscoveredBluetoothDevice {
	private final BluetoothDevice device;
	private String name;
	private int rssi;
	private int previousRssi;

	public DiscoveredBluetoothDevice(@NonNull ScanResult scanResult) {
		device = scanResult.getDevice();
		update(scanResult);
		// A new entry starts with equal readings, so hasRssiLevelChanged is false until an update.
		previousRssi = rssi;
	}

	/** Takes the name and signal strength of a newer scan result of the same device. */
	public void update(@NonNull ScanResult scanResult) {
		ScanRecord record = scanResult.getScanRecord();
		// A result without a name keeps the last name seen.
		if (record != null && record.getDeviceName() != null) {
			name = record.getDeviceName();
		}
		previousRssi = rssi;
		rssi = scanResult.getRssi();
	}

	@NonNull
	public BluetoothDevice getDevice() {
		return device;
	}

	@NonNull
	public String getAddress() {
		return device.getAddress();
	}

	@Nullable
	public String getName() {
		return name;
	}

	public int getRssi() {
		return rssi;
	}

	/** True when the last update moved the signal into another of the four bars of the level list. */
	public boolean hasRssiLevelChanged() {
		return bar(rssi) != bar(previousRssi);
	}

	private static int bar(int rssi) {
		// Maps -127..20 dBm to 0..100. Example: -60 gives 6700 / 147 = 45, bar (45 - 1) / 25 = 1;
		// -127 gives bar 0, 0 gives bar 3.
		int level = (int) ((rssi + 127) * 100 / (127f + 20));
		return Math.min(3, Math.max(0, (level - 1) / 25));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DiscoveredBluetoothDevice && device.equals(((DiscoveredBluetoothDevice) o).device);
	}

	@Override
	public int hashCode() {
		return device.hashCode();
	}
}
