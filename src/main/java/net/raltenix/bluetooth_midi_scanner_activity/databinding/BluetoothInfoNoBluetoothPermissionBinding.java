/*
 * Wraps the bluetooth_info_no_bluetooth_permission panel and exposes its two buttons, one to grant
 * the Bluetooth permission and one to open permission settings. inflate creates the panel and
 * hands it to bind. bind looks up both buttons and fails with a NullPointerException naming the
 * first one that is absent, so both fields are non-null in any constructed instance.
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

public final class BluetoothInfoNoBluetoothPermissionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton actionGrantBluetoothPermission;

  @NonNull
  public final MaterialButton actionPermissionSettings;

  /**
   * Private; instances come only from bind, after both lookups have succeeded.
   */
  private BluetoothInfoNoBluetoothPermissionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton actionGrantBluetoothPermission,
      @NonNull MaterialButton actionPermissionSettings) {
    this.rootView = rootView;
    this.actionGrantBluetoothPermission = actionGrantBluetoothPermission;
    this.actionPermissionSettings = actionPermissionSettings;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BluetoothInfoNoBluetoothPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BluetoothInfoNoBluetoothPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bluetooth_info_no_bluetooth_permission, parent, false);
    // A null parent with attachToParent true makes addView throw.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BluetoothInfoNoBluetoothPermissionBinding bind(@NonNull View rootView) {
    // Set before each lookup, so the throw below reports the id that failed.
    int id;
    // Breaking out skips the return and falls through to the throw; the root must be a
    // LinearLayout, or the cast in the return throws ClassCastException.
    missingId: {
      id = R.id.action_grant_bluetooth_permission;
      MaterialButton actionGrantBluetoothPermission = ViewBindings.findChildViewById(rootView, id);
      if (actionGrantBluetoothPermission == null) {
        break missingId;
      }

      id = R.id.action_permission_settings;
      MaterialButton actionPermissionSettings = ViewBindings.findChildViewById(rootView, id);
      if (actionPermissionSettings == null) {
        break missingId;
      }

      return new BluetoothInfoNoBluetoothPermissionBinding((LinearLayout) rootView,
          actionGrantBluetoothPermission, actionPermissionSettings);
    }
    // getResourceName turns the numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
