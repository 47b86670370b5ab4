/*
 * Holds direct references to the scanner screen's views after the activity_scanner layout has been
 * inflated or bound. Callers get an instance from inflate, which inflates and then calls bind, or
 * from bind on an existing root. bind looks up each required child by id and throws if one is
 * absent, so every public field is non-null once an instance exists. Four of the fields are
 * bindings for included info panels, each built through that panel binding's own bind method.
 */
package net.raltenix.bluetooth_midi_scanner_activity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import net.raltenix.bluetooth_midi_scanner_activity.R;

public final class ActivityScannerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppBarLayout AppBarLayout;

  @NonNull
  public final BluetoothInfoNoBluetoothBinding bluetoothOff;

  /**
   * Not a child lookup: bind stores the root view itself here, so this field and getRoot return
   * the same object.
   */
  @NonNull
  public final RelativeLayout coordinator;

  @NonNull
  public final BluetoothInfoNoBluetoothPermissionBinding noBluetoothPermission;

  @NonNull
  public final BluetoothInfoNoDevicesBinding noDevices;

  @NonNull
  public final BluetoothInfoNoLocationPermissionBinding noLocationPermission;

  @NonNull
  public final RecyclerView recyclerViewBleDevices;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final ProgressBar stateScanning;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so bind is the only way to build an instance, which guarantees the null checks have
   * already run.
   */
  private ActivityScannerBinding(@NonNull RelativeLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull BluetoothInfoNoBluetoothBinding bluetoothOff,
      @NonNull RelativeLayout coordinator,
      @NonNull BluetoothInfoNoBluetoothPermissionBinding noBluetoothPermission,
      @NonNull BluetoothInfoNoDevicesBinding noDevices,
      @NonNull BluetoothInfoNoLocationPermissionBinding noLocationPermission,
      @NonNull RecyclerView recyclerViewBleDevices, @NonNull SwipeRefreshLayout refreshLayout,
      @NonNull ProgressBar stateScanning, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.AppBarLayout = appbar;
    this.bluetoothOff = bluetoothOff;
    this.coordinator = coordinator;
    this.noBluetoothPermission = noBluetoothPermission;
    this.noDevices = noDevices;
    this.noLocationPermission = noLocationPermission;
    this.recyclerViewBleDevices = recyclerViewBleDevices;
    this.refreshLayout = refreshLayout;
    this.stateScanning = stateScanning;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScannerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build layout params from, so the root's layout
    // attributes are not applied until the view is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater build layout params for that
    // parent without adding the view; the adding happens below, so bind always receives the
    // inflated root itself.
    View root = inflater.inflate(R.layout.activity_scanner, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScannerBinding bind(@NonNull View rootView) {
    // Each lookup writes its id here before checking, so after a failed lookup id still names the
    // view that was absent.
    int id;
    // Any failed lookup breaks out of this labeled block to the shared throw below; reaching the
    // return means all nine lookups succeeded.
    missingId: {
      id = R.id.AppBarLayout;
      AppBarLayout AppBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (AppBarLayout == null) {
        break missingId;
      }

      id = R.id.bluetooth_off;
      View bluetoothOff = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothOff == null) {
        break missingId;
      }
      // The included panel is bound at once, so a panel lacking its own required child throws from
      // its bind before the later lookups here run.
      BluetoothInfoNoBluetoothBinding binding_bluetoothOff = BluetoothInfoNoBluetoothBinding.bind(bluetoothOff);

      // Throws ClassCastException if the root is not a RelativeLayout; the same cast is repeated
      // for rootView in the return.
      RelativeLayout coordinator = (RelativeLayout) rootView;

      id = R.id.no_bluetooth_permission;
      View noBluetoothPermission = ViewBindings.findChildViewById(rootView, id);
      if (noBluetoothPermission == null) {
        break missingId;
      }
      BluetoothInfoNoBluetoothPermissionBinding binding_noBluetoothPermission = BluetoothInfoNoBluetoothPermissionBinding.bind(noBluetoothPermission);

      id = R.id.no_devices;
      View noDevices = ViewBindings.findChildViewById(rootView, id);
      if (noDevices == null) {
        break missingId;
      }
      BluetoothInfoNoDevicesBinding binding_noDevices = BluetoothInfoNoDevicesBinding.bind(noDevices);

      id = R.id.no_location_permission;
      View noLocationPermission = ViewBindings.findChildViewById(rootView, id);
      if (noLocationPermission == null) {
        break missingId;
      }
      BluetoothInfoNoLocationPermissionBinding binding_noLocationPermission = BluetoothInfoNoLocationPermissionBinding.bind(noLocationPermission);

      id = R.id.recycler_view_ble_devices;
      RecyclerView recyclerViewBleDevices = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewBleDevices == null) {
        break missingId;
      }

      id = R.id.refresh_layout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.state_scanning;
      ProgressBar stateScanning = ViewBindings.findChildViewById(rootView, id);
      if (stateScanning == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityScannerBinding((RelativeLayout) rootView, AppBarLayout,
          binding_bluetoothOff, coordinator, binding_noBluetoothPermission, binding_noDevices,
          binding_noLocationPermission, recyclerViewBleDevices, refreshLayout, stateScanning,
          toolbar);
    }
    // getResourceName turns the numeric id into its full resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
