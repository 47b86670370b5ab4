/*
 * Wraps the bluetooth_info_no_location_permission panel, exposing a grant-location-permission
 * button, a permission-settings button and the root layout as container. inflate creates the panel
 * and passes it to bind, which looks up both buttons inside a labeled block and throws a
 * NullPointerException naming the first absent one.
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

public final class BluetoothInfoNoLocationPermissionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton actionGrantLocationPermission;

  /**
   * Uses the same id as the settings button in the Bluetooth-permission panel; the lookup searches
   * only within this panel's own root, so the two do not clash.
   */
  @NonNull
  public final MaterialButton actionPermissionSettings;

  /**
   * Refers to the root view itself, taken by a cast rather than a lookup.
   */
  @NonNull
  public final LinearLayout container;

  private BluetoothInfoNoLocationPermissionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton actionGrantLocationPermission,
      @NonNull MaterialButton actionPermissionSettings, @NonNull LinearLayout container) {
    this.rootView = rootView;
    this.actionGrantLocationPermission = actionGrantLocationPermission;
    this.actionPermissionSettings = actionPermissionSettings;
    this.container = container;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BluetoothInfoNoLocationPermissionBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BluetoothInfoNoLocationPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bluetooth_info_no_location_permission, parent, false);
    // A null parent with attachToParent true makes addView throw.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BluetoothInfoNoLocationPermissionBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, so the throw below can name it.
    int id;
    // Both lookups must succeed to reach the return; any miss breaks out to the throw.
    missingId: {
      id = R.id.action_grant_location_permission;
      MaterialButton actionGrantLocationPermission = ViewBindings.findChildViewById(rootView, id);
      if (actionGrantLocationPermission == null) {
        break missingId;
      }

      id = R.id.action_permission_settings;
      MaterialButton actionPermissionSettings = ViewBindings.findChildViewById(rootView, id);
      if (actionPermissionSettings == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      LinearLayout container = (LinearLayout) rootView;

      return new BluetoothInfoNoLocationPermissionBinding((LinearLayout) rootView,
          actionGrantLocationPermission, actionPermissionSettings, container);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
