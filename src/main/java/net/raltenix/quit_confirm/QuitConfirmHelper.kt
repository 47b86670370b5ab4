/*
 * Shows a quit confirmation dialog over an activity when a stored boolean preference is on, and
 * otherwise finishes the activity at once. The public entry only forwards to the private method,
 * which reads the default shared preferences. That method builds the dialog and wires its two
 * buttons. On the quit button, a checked checkbox turns the preference off, so later calls close
 * without asking.
 */
package net.raltenix.quit_confirm

import android.content.Context
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

object QuitConfirmHelper {
    fun quitConfirm(activity: FragmentActivity?) {
        showQuitConfirm(activity)
    }

    private fun showQuitConfirm(activity: FragmentActivity?) {
        if (activity == null) return
        val context: Context? = activity
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The default of false means that while the key has never been written, the activity
        // finishes with no dialog.
        val quitConfirmEnabled =
            preferences.getBoolean(activity?.getString(R.string.prefs_quit_confirm_enable), false)
        if (activity != null && quitConfirmEnabled) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(activity.getString(R.string.quit_confirm_message))
            val dialogView = View.inflate(context, R.layout.dialog_quit_confirm, null)
            val rememberCheckBox = dialogView?.findViewById<CheckBox>(R.id.rememberCheckBox)
            builder.setView(dialogView)
            builder.setCancelable(true)
            // A checked box stores false under the same key that is read above; apply() writes it
            // in the background, so finishing straight after does not wait on the write.
            builder.setPositiveButton(activity.getString(R.string.quit_confirm_quit)) { dialog, _ ->
                if (rememberCheckBox?.isChecked == true) {
                    val editor = preferences.edit()
                    editor.putBoolean(
                        activity.getString(R.string.prefs_quit_confirm_enable),
                        false
                    )
                    editor.apply()
                }
                dialog.dismiss()
                activity.finish()
            }
            // Cancel only closes the dialog and leaves both the activity and the preference
            // unchanged.
            builder.setNegativeButton(activity.getString(R.string.quit_confirm_cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            val dialog = builder.create()
            dialog.show()
        } else if (activity != null) {
            // This is reached when the preference is off, so quitting needs no confirmation.
            activity.finish()
        }

    }
}
