/*
 * Wraps the device_item layout so callers reach its views as fields. Either inflate method creates
 * the layout detached from any parent, adds it to the parent only when asked, then passes the root
 * to bind. bind looks up each required child by id and hands them all to the private constructor.
 * The root itself serves as deviceContainer, so it must be a FrameLayout. If any child is absent,
 * bind throws a NullPointerException naming the missing resource.
 */
package net.raltenix.bluetooth_midi_scanner_activity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import net.raltenix.bluetooth_midi_scanner_activity.R;

public final class DeviceItemBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final MaterialTextView deviceAddress;

    public final FrameLayout deviceContainer;

    public final MaterialTextView deviceName;

    public final AppCompatImageView icon;

    public final AppCompatImageView rssi;

    private DeviceItemBinding(FrameLayout rootView, MaterialTextView deviceAddress,
                              FrameLayout deviceContainer, MaterialTextView deviceName,
                              AppCompatImageView icon, AppCompatImageView rssi) {
        this.rootView = rootView;
        this.deviceAddress = deviceAddress;
        this.deviceContainer = deviceContainer;
        this.deviceName = deviceName;
        this.icon = icon;
        this.rssi = rssi;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static DeviceItemBinding inflate(LayoutInflater inflater) {
        // With no parent, the root is returned detached and gets no layout parameters from a
        // container.
        return inflate(inflater, null, false);
    }

    public static DeviceItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attach set to false keeps the returned view the layout root, so bind
        // always searches the item itself; parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.device_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DeviceItemBinding bind(View rootView) {
        // id is reassigned before each lookup, so on failure it still holds the first id not
        // found; a missing device_name leaves id at R.id.device_name for the error message.
        int id = R.id.device_address;
        MaterialTextView deviceAddress = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
        if (deviceAddress != null) {
            FrameLayout deviceContainer = (FrameLayout) rootView;
            id = R.id.device_name;
            MaterialTextView deviceName = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
            if (deviceName != null) {
                id = R.id.icon;
                AppCompatImageView icon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
                if (icon != null) {
                    id = R.id.rssi;
                    AppCompatImageView rssi = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
                    if (rssi != null) {
                        return new DeviceItemBinding((FrameLayout) rootView, deviceAddress, deviceContainer,
                                deviceName, icon, rssi);
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
