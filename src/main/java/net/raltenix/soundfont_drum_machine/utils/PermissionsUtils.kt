/*
 * Checks and requests the external-storage read and write permissions for the main activity. Read
 * and write are treated as one unit, so if either is missing the check reports not granted. The
 * check can optionally open the system request dialog, and the answer comes back to the activity
 * under the given request code.
 */
package net.raltenix.soundfont_drum_machine.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import net.raltenix.soundfont_drum_machine.MainActivity

object PermissionsUtils {

  fun requestPermissionsStorage(activity: MainActivity?) {
    requestPermissionsStorage(activity, 0)
  }

  /**
   * Both permissions are always requested together, so one dialog covers read and write.
   */
  private val PERMISSIONS_STORAGE = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

  private fun requestPermissionsStorage(activity: MainActivity?, requestCode: Int) {
    activity?.let {
      ActivityCompat.requestPermissions(
          it as Activity,
          PERMISSIONS_STORAGE,
          requestCode
      )
    }
  }

    /**
     * Before Android M, permissions are granted at install, so the check returns true without
     * asking. A null activity also yields true, so callers go ahead without any check.
     */
    fun isStoragePermissionGranted(activity: MainActivity?, requestCode: Int?, autoRequest: Boolean): Boolean {
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity == null) {
        true
    } else {
        val permissionWrite = ActivityCompat.checkSelfPermission(activity as Context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissionRead = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (permissionWrite != PackageManager.PERMISSION_GRANTED || permissionRead != PackageManager.PERMISSION_GRANTED) {
            if (autoRequest) {
              // A null request code falls back to 0, the same code the public no-argument request
              // uses.
              requestPermissionsStorage(activity, requestCode ?: 0)
            }
            // False is returned even when a request was just sent, because the user's answer
            // arrives later and asynchronously.
            false
        } else {
            true
        }
    }
    }
}
