/*
 * Toggles the app between light and dark themes, saving the choice in default shared preferences
 * and applying it at once through AppCompatDelegate.
 */
package net.raltenix.soundfont_drum_machine.utils

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import net.raltenix.soundfont_drum_machine.MyApplication
import net.raltenix.soundfont_drum_machine.R

object NightModeUtils {

  fun switchNightTheme(context: Context?) {
    context?.let {
      val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
      var nightModePrefs = sharedPrefs.getInt(context.getString(R.string.prefs_mode_night), MyApplication.DEFAULT_NIGHT_MODE)
      // Only an explicit "no" flips to dark. Any other stored or default value, including the
      // follow-system modes, becomes "no", so the first toggle from a non-light setting gives the
      // light theme.
      nightModePrefs = if (nightModePrefs == AppCompatDelegate.MODE_NIGHT_NO) {
        AppCompatDelegate.MODE_NIGHT_YES
      } else {
        AppCompatDelegate.MODE_NIGHT_NO
      }
      sharedPrefs.edit().putInt(context.getString(R.string.prefs_mode_night), nightModePrefs).apply()
      AppCompatDelegate.setDefaultNightMode(nightModePrefs)
    }
  }
}
