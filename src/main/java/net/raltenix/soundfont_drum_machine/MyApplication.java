/*
 * Applies the saved night-mode preference to the whole app when the process starts, and uses dark
 * mode when nothing has been saved.
 */
package net.raltenix.soundfont_drum_machine;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

public class MyApplication extends Application {
    public static int DEFAULT_NIGHT_MODE = AppCompatDelegate.MODE_NIGHT_YES;
    public static int DEFAULT_LOCK_SCREEN_ORIENTATION = 2;

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int nightMode = preferences.getInt(getString(R.string.prefs_mode_night), DEFAULT_NIGHT_MODE);
        // This runs before any activity is created, so the first screen already uses the chosen
        // mode.
        AppCompatDelegate.setDefaultNightMode(nightMode);
    }
}
