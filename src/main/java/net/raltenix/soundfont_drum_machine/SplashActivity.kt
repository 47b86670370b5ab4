/*
 * Shows a splash image after applying the saved orientation lock and the fullscreen preference. On
 * resume it fades the image in, then starts MainActivity and finishes itself.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        val lockScreenOrientation = sharedPref.getInt(
            getString(R.string.prefs_lock_screen_orientation_int),
            MyApplication.DEFAULT_LOCK_SCREEN_ORIENTATION)
        // 1 locks portrait and 2 locks landscape; any other value leaves the orientation
        // unchanged.
        when(lockScreenOrientation) {
            1 -> this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            2 -> this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // The preference defaults to false, so the splash is fullscreen unless the notification
        // bar is enabled; the flag is set before setContentView.
        if(!sharedPref.getBoolean(getString(R.string.prefs_show_notification_bar), false)) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN )
        }

        setContentView(R.layout.activity_splash)
    }

    override fun onResume() {
        super.onResume()

        val imageView:ImageView? = findViewById(R.id.splashActivityImageView)
        // The end action runs only after the alpha reaches 1.
        imageView?.animate()?.alpha(1f)?.withEndAction{
            startMainActivity()
        }?.start()
    }

    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }
}
