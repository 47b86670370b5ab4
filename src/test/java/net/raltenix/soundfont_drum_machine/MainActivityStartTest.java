package net.raltenix.soundfont_drum_machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import net.raltenix.fluidsynth.SoundFont;
import net.raltenix.soundfont_drum_machine.utils.MainActivityInitUtils;
import net.raltenix.soundfont_drum_machine.utils.MainActivityInAppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The start as a user makes it: the launcher activity, its fade, then MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void startOpensSequencerWithDefaultProjectAndSoundFont() {
        MainActivity activity = host.start();

        // the default project (raw/project_default), not an empty new one
        assertNotNull(activity.midiProject);
        // More than one sequence is what tells the default project apart from a freshly created
        // one.
        assertTrue(activity.midiProject.getSequenceCount() > 1);

        // the synth is bound and holds the default SoundFont the app copied out at start
        assertTrue(activity.fluidSynthServiceBound);
        String defaultSoundFontPath = MainActivityInitUtils.getDefaultSoundFontPath(activity);
        SoundFont loaded = null;
        // Polls for up to 200 idles of 50 ms, which is 10 seconds, and stops as soon as the
        // SoundFont shows up. SoundFonts are matched by name, which must equal the copied file's
        // path.
        for (int i = 0; i < 200 && loaded == null; i++) {
            host.idle(Duration.ofMillis(50));
            for (int index = 0; index < activity.fluidSynthService.getSoundFontCount(); index++) {
                SoundFont soundFont = activity.fluidSynthService.getSoundFont(index);
                // A slot can hold null, so it is checked before its name is read.
                if (soundFont != null && defaultSoundFontPath.equals(soundFont.name)) loaded = soundFont;
            }
        }
        assertNotNull("default SoundFont not loaded", loaded);

        // the start screens: the sequencer in the main container, the info panel above it
        Fragment sequencer = activity.getSupportFragmentManager().findFragmentByTag(SequencerFragment.Companion.getTAG());
        // instanceof also fails on null, so a missing fragment fails the assertion.
        assertTrue(sequencer instanceof SequencerFragment && sequencer.isVisible());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(InfoFragment.TAG) instanceof InfoFragment);

        // no store under Robolectric: premium stays locked
        assertFalse(MainActivityInAppUtils.INSTANCE.premium(activity));
    }

    @Test
    public void backAtRootAsksToQuit() {
        MainActivity activity = host.start();
        // commit writes the setting before returning, so Back already sees the quit confirmation
        // turned on.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.prefs_quit_confirm_enable), true).commit();

        activity.onBackPressed();
        host.idle(Duration.ofMillis(100));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The dialog only asks; the activity must not start finishing.
        assertFalse(activity.isFinishing());

        // with a screen on the back stack, Back returns to the sequencer instead
        dialog.dismiss();
        // A back stack entry makes Back pop the screen instead of asking to quit.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, ProjectSettingsFragment.Companion.newInstance(), ProjectSettingsFragment.TAG)
                .addToBackStack(ProjectSettingsFragment.TAG).commit();
        host.idle(Duration.ofMillis(100));
        activity.onBackPressed();
        host.idle(Duration.ofMillis(100));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());
    }
}
