/*
 * Checks QuitConfirmHelper against the default preference named prefs_quit_confirm_enable. With it
 * off, the activity finishes at once. With it on, a dialog appears; its positive button finishes
 * the activity and, with the remember box checked, stores false.
 */
package net.raltenix.quit_confirm;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class QuitConfirmHelperTest {

    /**
     * The AppCompat theme is set because an androidx AlertDialog needs one. commit writes the
     * preference synchronously, before the helper reads it.
     */
    private FragmentActivity activity(boolean confirm) {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.prefs_quit_confirm_enable), confirm).commit();
        return activity;
    }

    @Test
    public void quitsAtOnceWhenConfirmIsOff() {
        FragmentActivity activity = activity(false);
        QuitConfirmHelper.INSTANCE.quitConfirm(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmedQuitWithRememberTurnsTheQuestionOff() {
        FragmentActivity activity = activity(true);
        QuitConfirmHelper.INSTANCE.quitConfirm(activity);
        // With confirm on, the activity keeps running until the dialog is answered.
        assertFalse(activity.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.rememberCheckBox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the click posted to the main looper before finishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The default of true means this passes only if false was actually written.
        assertFalse(prefs.getBoolean(activity.getString(R.string.prefs_quit_confirm_enable), true));
    }
}
