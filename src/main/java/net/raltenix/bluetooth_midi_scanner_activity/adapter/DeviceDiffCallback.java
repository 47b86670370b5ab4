/*
 * Gives DevicesAdapter's list differ its rules for comparing DiscoveredBluetoothDevice entries;
 * two entries are the same item when equals says so.
 */
package net.raltenix.bluetooth_midi_scanner_activity.adapter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

public class DeviceDiffCallback extends DiffUtil.ItemCallback<DiscoveredBluetoothDevice> {

	/**
	 * Package-private, so only code in the adapter package can create one.
	 */
	DeviceDiffCallback() {
	}

	@Override
	public boolean areItemsTheSame(@NonNull DiscoveredBluetoothDevice oldItem, @NonNull DiscoveredBluetoothDevice newItem) {
		return oldItem.equals(newItem);
	}

	@Override
	public boolean areContentsTheSame(@NonNull DiscoveredBluetoothDevice oldItem, @NonNull DiscoveredBluetoothDevice newItem) {
		return oldItem.hasRssiLevelChanged();
	}

}
