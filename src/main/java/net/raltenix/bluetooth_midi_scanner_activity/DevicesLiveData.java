package net.raltenix.bluetooth_midi_scanner_activity;

import android.bluetooth.le.ScanResult;

import androidx.lifecycle.LiveData;

import net.raltenix.bluetooth_midi_scanner_activity.adapter.DiscoveredBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices found by the current scan, in the order they were found. Every change posts a new
 * list, so the adapter can diff it against the one it shows.
 */
public class DevicesLiveData extends LiveData<List<DiscoveredBluetoothDevice>> {
	private final List<DiscoveredBluetoothDevice> devices = new ArrayList<>();

	DevicesLiveData() {
		// setValue must run on the main thread, and the activity creates this object there as a
		// field.
		setValue(new ArrayList<>());
	}

	/** Adds the device of the scan result, or updates it when it is already in the list. */
	synchronized void deviceDiscovered(ScanResult result) {
		DiscoveredBluetoothDevice found = new DiscoveredBluetoothDevice(result);
		int index = devices.indexOf(found);
		if (index >= 0) {
			devices.get(index).update(result);
		} else {
			devices.add(found);
		}
		// postValue lets scan callbacks call this from any thread. The copy shares the device
		// objects, so update also changes lists already posted.
		postValue(new ArrayList<>(devices));
	}

	synchronized void clear() {
		devices.clear();
		postValue(new ArrayList<>());
	}
}
