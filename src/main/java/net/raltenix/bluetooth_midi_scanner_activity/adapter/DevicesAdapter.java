/*
 * Shows discovered Bluetooth devices in a RecyclerView list. The constructor subscribes to
 * DevicesLiveData for the activity's lifecycle, and each emitted list goes to submitList, where
 * DeviceDiffCallback decides which rows change. Each row holder shows the device's name, address
 * and a signal-strength icon level. When a listener has been set through setOnItemClickListener, a
 * row click passes that row's device to it.
 */
package net.raltenix.bluetooth_midi_scanner_activity.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import net.raltenix.bluetooth_midi_scanner_activity.DevicesLiveData;
import net.raltenix.bluetooth_midi_scanner_activity.R;
import net.raltenix.bluetooth_midi_scanner_activity.ScannerActivity;
import net.raltenix.bluetooth_midi_scanner_activity.databinding.DeviceItemBinding;

public class DevicesAdapter extends ListAdapter<DiscoveredBluetoothDevice, DevicesAdapter.ViewHolder> {

	/**
	 * One static differ shared by every adapter instance; DeviceDiffCallback holds no fields, so
	 * sharing it carries no state between lists.
	 */
	private final static DiffUtil.ItemCallback<DiscoveredBluetoothDevice> DIFFER = new DeviceDiffCallback();
	/**
	 * May stay null, in which case row clicks are ignored.
	 */
	private OnItemClickListener onItemClickListener;

	@FunctionalInterface
	public interface OnItemClickListener {
		void onItemClick(DiscoveredBluetoothDevice device);
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public DevicesAdapter(@NonNull ScannerActivity context, @NonNull DevicesLiveData devicesLiveData) {
		super(DIFFER);
		// Stable ids come from getItemId, which uses each device's hashCode.
		setHasStableIds(true);
		// Observing with the activity as lifecycle owner stops list updates once that activity is
		// destroyed.
		devicesLiveData.observe(context, this::submitList);
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		holder.bind(getItem(position));
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).hashCode();
	}

	final class ViewHolder extends RecyclerView.ViewHolder {

		private final DeviceItemBinding binding;

		private ViewHolder(View view) {
			super(view);
			binding = DeviceItemBinding.bind(view);
			binding.deviceContainer.setOnClickListener(v -> {
				if (onItemClickListener != null) {
					// The position is read at click time, so it reflects the row's current place
					// in the list rather than its place when the holder was created.
					DiscoveredBluetoothDevice device = getItem(getBindingAdapterPosition());
					onItemClickListener.onItemClick(device);
				}
			});
		}

		@SuppressLint("SetTextI18n")
		private void bind(@NonNull DiscoveredBluetoothDevice device) {
			final String deviceName = device.getName();
			// TextUtils.isEmpty is true for null as well as empty names, so both cases show the
			// unknown-device string.
			if (!TextUtils.isEmpty(deviceName)) {
				binding.deviceName.setText(deviceName);
			} else {
				binding.deviceName.setText(R.string.unknown_device);
			}
			binding.deviceAddress.setText(device.getAddress());
			// Calculate the RSSI level percent
			final float LEVEL_RANGE = 127 + 20;
			// Maps RSSI -127 to level 0 and 20 to level 100; for example, RSSI -60 gives
			// 67*100/147 ≈ 45.6, which the int cast truncates to 45.
			final int level = (int) ((device.getRssi() + 127) * 100 / LEVEL_RANGE);
			binding.rssi.setImageLevel(level);
		}

	}

}
