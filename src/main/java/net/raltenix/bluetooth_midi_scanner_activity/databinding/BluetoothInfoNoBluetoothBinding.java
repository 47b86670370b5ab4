/*
 * Wraps the bluetooth_info_no_bluetooth panel, giving access to its enable-Bluetooth button and
 * its root LinearLayout. An instance comes from inflate, which inflates and then calls bind, or
 * from bind on an existing view, such as the included panel that ActivityScannerBinding finds.
 */
package net.raltenix.bluetooth_midi_scanner_activity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import net.raltenix.bluetooth_midi_scanner_activity.R;

public final class BluetoothInfoNoBluetoothBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton actionEnableBluetooth;

  /**
   * Same object as the root view; bind fills it from a cast of rootView rather than from a lookup.
   */
  @NonNull
  public final LinearLayout container;

  private BluetoothInfoNoBluetoothBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton actionEnableBluetooth, @NonNull LinearLayout container) {
    this.rootView = rootView;
    this.actionEnableBluetooth = actionEnableBluetooth;
    this.container = container;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BluetoothInfoNoBluetoothBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BluetoothInfoNoBluetoothBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView below, not by the inflater, so bind always gets the panel's own
    // root.
    View root = inflater.inflate(R.layout.bluetooth_info_no_bluetooth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BluetoothInfoNoBluetoothBinding bind(@NonNull View rootView) {
    int id;
    // Only one child is looked up, so a failure throws on the spot instead of breaking out of a
    // labeled block.
    id = R.id.action_enable_bluetooth;
    MaterialButton actionEnableBluetooth = ViewBindings.findChildViewById(rootView, id);
    if (actionEnableBluetooth == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    LinearLayout container = (LinearLayout) rootView;

    return new BluetoothInfoNoBluetoothBinding((LinearLayout) rootView, actionEnableBluetooth,
        container);
  }
}
