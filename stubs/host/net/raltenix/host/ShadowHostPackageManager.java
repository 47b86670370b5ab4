/*
 * Stand-in MIDI host: extends Robolectric's package manager shadow so that the host has
 * the MIDI and Bluetooth LE features (PackageManager.FEATURE_MIDI, FEATURE_BLUETOOTH_LE).
 */
package net.raltenix.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowHostPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected boolean hasSystemFeature(String name) {
        // Tests cannot switch these two features off.
        return PackageManager.FEATURE_MIDI.equals(name) || PackageManager.FEATURE_BLUETOOTH_LE.equals(name)
                || super.hasSystemFeature(name);
    }
}
