/*
 * Wraps the bluetooth_info_no_devices panel, exposing an enable-location button, a nested
 * noLocation layout and the root layout as container. bind runs the two child lookups one after
 * another, and each throws a NullPointerException with the absent view's resource name, so a
 * constructed instance has every field set.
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

public final class BluetoothInfoNoDevicesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton actionEnableLocation;

  /**
   * Same object as the root view; no lookup is done for it.
   */
  @NonNull
  public final LinearLayout container;

  /**
   * A nested layout found by id, separate from the root-level container.
   */
  @NonNull
  public final LinearLayout noLocation;

  private BluetoothInfoNoDevicesBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton actionEnableLocation, @NonNull LinearLayout container,
      @NonNull LinearLayout noLocation) {
    this.rootView = rootView;
    this.actionEnableLocation = actionEnableLocation;
    this.container = container;
    this.noLocation = noLocation;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BluetoothInfoNoDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BluetoothInfoNoDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bluetooth_info_no_devices, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BluetoothInfoNoDevicesBinding bind(@NonNull View rootView) {
    int id;
    id = R.id.action_enable_location;
    MaterialButton actionEnableLocation = ViewBindings.findChildViewById(rootView, id);
    // Checked before the noLocation lookup, so when both views are absent the error names
    // action_enable_location.
    if (actionEnableLocation == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast fails with ClassCastException if the root is not a LinearLayout, before the second
    // lookup runs.
    LinearLayout container = (LinearLayout) rootView;

    id = R.id.no_location;
    LinearLayout noLocation = ViewBindings.findChildViewById(rootView, id);
    // Same inline throw as above rather than a labeled block, giving the same message format.
    if (noLocation == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new BluetoothInfoNoDevicesBinding((LinearLayout) rootView, actionEnableLocation,
        container, noLocation);
  }
}
