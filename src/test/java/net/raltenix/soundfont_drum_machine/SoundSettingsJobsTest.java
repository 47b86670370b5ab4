/*
 * Drives the app's sound and project settings screens under Robolectric and checks that each
 * change reaches the project model, the synth service and the screen. Each test starts the
 * activity through the shared host, then opens a screen from the drawer, the toolbar, an options
 * menu or a list row, and acts on its widgets. After that it checks the result in
 * `activity.midiProject`, in `activity.fluidSynthService` and in the views. The helpers all read
 * the `activity` field that each test sets first, and most actions end with `idle()` so fragment
 * transactions and posted work finish before the asserts. The list helpers reach rows through the
 * adapters or a forced layout, because nothing is drawn on a real screen.
 */
package net.raltenix.soundfont_drum_machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.raltenix.fluidsynth.Preset;
import net.raltenix.fluidsynth.SoundFont;
import net.raltenix.midi_project.MidiProject;
import net.raltenix.midi_project.MidiProjectChannel;
import net.raltenix.midi_project.MidiProjectDrum;
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils;
import net.raltenix.midi_project.MidiProjectTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Tracks, channels, mixers, tempo, reverb, SoundFonts, project screens. */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingsJobsTest {
    /**
     * One host serves the whole test instance: each test calls `start()` on it, and `stop()` runs
     * after the test.
     */
    private final AppHost host = new AppHost();
    /**
     * Set by each test from `host.start()` before any helper runs; the helpers dereference it, so
     * calling them earlier throws a `NullPointerException`.
     */
    private MainActivity activity;

    /**
     * Runs after every test, also after a failed one, so the started app does not carry over into
     * the next test.
     */
    @After
    public void stop() {
        host.stop();
    }

    private void idle() {
        // Every UI action below is followed by this call, so the screen swaps and listener work
        // that the action posts have run before anything is asserted.
        host.idle(Duration.ofMillis(150));
    }

    /** Opens a screen from the drawer and returns the fragment now in the main container. */
    private Fragment drawer(int itemId) {
        // Fires the drawer item as if it were chosen, so the activity's own navigation handler
        // swaps the screen; the idle lets that transaction commit before `screen()` reads the
        // container.
        activity.navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
        return screen();
    }

    private Fragment screen() {
        // Returns whatever fragment sits in the main container right now, so right after a click
        // it can still be the old screen until `idle()` has run.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void menu(int itemId) {
        // Robolectric's shadow sends the item through the activity's options-menu handling, the
        // same path a tap on the toolbar menu takes.
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    private View row(Fragment fragment, int recyclerId, int position) {
        RecyclerView list = fragment.requireView().findViewById(recyclerId);
        // Measuring with zero specs (unspecified) and laying out into a 1000 × 10000 box makes the
        // list bind enough rows; a position that is not laid out has no holder, and `.itemView`
        // would then throw.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks an item of the popup menu that the last click opened. */
    private void popupItem(int position) {
        // Takes the popup most recently shown in the app. The position counts from its first
        // entry: the tests use 1 for the track row's delete entry and 0 for the SoundFont row's
        // unload entry.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        if (items == null) items = popup.getContentView().findViewById(android.R.id.list);
        items.performItemClick(null, position, 0);
        idle();
    }

    /**
     * `count` is the track count before the add; the new track is expected at index `count`, the
     * end of the list.
     */
    @Test
    public void tracksAddEditDelete() {
        activity = host.start();
        MidiProject project = activity.midiProject;
        int count = project.getTrackCount();

        // add: the screen's add button opens the settings in create mode
        Fragment tracks = drawer(R.id.nav_tracks);
        assertTrue(tracks instanceof TracksFragment);
        tracks.requireView().findViewById(R.id.tracksAddTrackImageButton).performClick();
        idle();
        Fragment settings = screen();
        assertTrue(settings instanceof TrackSettingsFragment);
        ((EditText) settings.requireView().findViewById(R.id.trackNameEditText)).setText("Lead");
        ((Spinner) settings.requireView().findViewById(R.id.midiOutputChannelSpinner)).setSelection(4);
        // Only this menu action commits the new track. The spinner selection 4 comes back as
        // channel number 4, so spinner positions equal channel numbers here.
        menu(R.id.fragmentTrackSettingsActionAdd);
        assertEquals(count + 1, project.getTrackCount());
        MidiProjectTrack added = project.getTrack(count);
        assertEquals("Lead", added.getLabel());
        assertEquals(4, added.getChannelNumber());
        assertTrue(screen() instanceof TracksFragment);

        // edit: a row opens its settings in update mode
        row(screen(), R.id.fragmentTracksRecyclerView, count).performClick();
        idle();
        settings = screen();
        View view = settings.requireView();
        ((EditText) view.findViewById(R.id.trackNameEditText)).setText("Bass line");
        ((Spinner) view.findViewById(R.id.midiOutputChannelSpinner)).setSelection(6);
        ((Spinner) view.findViewById(R.id.autoFillFromChordsSpinner)).setSelection(1);
        view.findViewById(R.id.muteButton).performClick();
        view.findViewById(R.id.soloButton).performClick();
        view.findViewById(R.id.recordButton).performClick();
        idle();
        assertEquals("Bass line", added.getLabel());
        assertEquals(6, added.getChannelNumber());
        assertEquals(1, added.getAutoFillFromChordsType());
        assertTrue(added.getMute());
        assertTrue(added.getRecord());
        // The project keeps the solo as the index of the track, not as a flag on the track, so it
        // must equal `count`.
        assertEquals(count, project.getSoloTrackIndex());
        assertTrue(view.findViewById(R.id.muteButton).isSelected());
        assertTrue(view.findViewById(R.id.soloButton).isSelected());
        // solo pressed again on the solo track turns solo off
        view.findViewById(R.id.soloButton).performClick();
        idle();
        assertEquals(-1, project.getSoloTrackIndex());
        assertFalse(view.findViewById(R.id.soloButton).isSelected());

        // delete the first track through its row menu: the track goes with its patterns
        activity.onBackPressed();
        idle();
        MidiProjectTrack first = project.getTrack(0);
        row(screen(), R.id.fragmentTracksRecyclerView, 0).findViewById(R.id.optionMenuImageButton).performClick();
        idle();
        popupItem(1);
        // One track in and one out leaves the count back at `count`. The removed track is checked
        // by identity, because labels may repeat.
        assertEquals(count, project.getTrackCount());
        assertFalse(project.getTracks().contains(first));
        RecyclerView rows = screen().requireView().findViewById(R.id.fragmentTracksRecyclerView);
        // The list's adapter must follow the model at once, or the screen would still show a row
        // for the deleted track.
        assertEquals(count, rows.getAdapter().getItemCount());
    }

    /**
     * Volume checks the project channel and the synth at once. Program choice is checked through
     * the preset the synth reports for channel 0.
     */
    @Test
    public void channelVolumeAndProgramReachTheSynth() {
        activity = host.start();
        MidiProjectChannel channel = activity.midiProject.getChannel(0);
        int oldProgram = channel.getProgram();

        Fragment channels = drawer(R.id.nav_channels);
        row(channels, R.id.fragmentChannelsRecyclerView, 0).performClick();
        idle();
        View view = screen().requireView();
        ((SeekBar) view.findViewById(R.id.volumeSeekBar)).setProgress(80);
        idle();
        // Progress 80 becomes CC 7 = 101, consistent with a 0–100 bar scaled to 0–127 and
        // truncated: 80 × 127 / 100 = 101.6 → 101. The mixer test's 50 → 63 follows the same rule.
        assertEquals(101, channel.getCc(7));
        assertEquals(101, activity.fluidSynthService.getCc(0, 7));
        assertEquals("101", ((TextView) view.findViewById(R.id.volumeTextView)).getText().toString());

        view.findViewById(R.id.programButton).performClick();
        idle();
        assertTrue(screen() instanceof ChannelProgramFragment);
        // Row 10 is just any row far enough from the current program; the test asserts only that
        // it differs and that the synth's preset number and bank match the channel.
        row(screen(), R.id.fragmentChannelProgramsRecyclerView, 10).performClick();
        idle();
        Preset preset = activity.fluidSynthService.getChannelPreset(0);
        assertTrue(channel.getProgram() != oldProgram);
        assertEquals(channel.getProgram(), preset.num);
        assertEquals(channel.getProgramBanknum(), preset.banknum);

        // a drum channel (the drawer's Program opens the first track's) lists only bank 128
        drawer(R.id.nav_program);
        // Type 1 is asserted on the first track's channel to confirm that it is the drum channel
        // before the bank check.
        assertEquals(1, activity.midiProject.getChannel(activity.midiProject.getTrack(0).getChannelNumber()).getType());
        RecyclerView programs = screen().requireView().findViewById(R.id.fragmentChannelProgramsRecyclerView);
        assertTrue(programs.getAdapter().getItemCount() > 0);
        // Every row of a drum channel's program list must show bank 128, and the list must not be
        // empty, so the loop checks at least one row.
        for (String bank : column(programs, R.id.channelProgramBankTextView)) assertEquals("BANK:128", bank);
    }

    @Test
    public void mixersTrackVolumeMuteAndDrums() {
        activity = host.start();
        MidiProject project = activity.midiProject;
        MidiProjectTrack track = project.getTrack(0);
        int channel = track.getChannelNumber();

        // Child 0 of the faders layout belongs to track 0, whose channel is read above.
        ViewGroup faders = drawer(R.id.nav_mixer).requireView().findViewById(R.id.fadersLayout);
        SeekBar fader = faders.getChildAt(0).findViewById(R.id.faderSeekbar);
        // Calling the listener directly with `fromUser` true reaches the handler as if the user
        // had dragged the fader; 50 becomes CC 63 (50 × 127 / 100 = 63.5, truncated).
        shadowOf(fader).getOnSeekBarChangeListener().onProgressChanged(fader, 50, true);
        idle();
        assertEquals(63, project.getChannel(channel).getCc(7));
        assertEquals(63, activity.fluidSynthService.getCc(channel, 7));
        View mute = faders.getChildAt(0).findViewById(R.id.muteButton);
        // The mute button is driven with a down/up touch pair rather than `performClick`, and must
        // both set the track's mute and show itself as selected.
        touch(mute);
        assertTrue(track.getMute());
        assertTrue(mute.isSelected());

        // the percussion mixer lists every note up to 127
        project.addDrumNoteToDisplay(127);
        menu(R.id.action_mixer_percussions);
        faders = screen().requireView().findViewById(R.id.fadersLayout);
        assertTrue(faders.getChildCount() > 0);
        View drumView = faders.getChildAt(0);
        ((SeekBar) drumView.findViewById(R.id.expressionSeekbar)).setProgress(40);
        touch(drumView.findViewById(R.id.muteButton));
        // the fader's description ends with its note number in brackets
        String description = drumView.findViewById(R.id.expressionSeekbar).getContentDescription().toString();
        // The fader's description ends in "(n)", so the digits between the last pair of brackets
        // give the drum's note number. The model is then checked for that drum, whichever row came
        // first.
        int note = Integer.parseInt(description.substring(description.lastIndexOf('(') + 1, description.lastIndexOf(')')));
        MidiProjectDrum drum = project.getDrum(note);
        assertEquals(0.4f, drum.getVolumePercent(), 0.001f);
        assertTrue(drum.getMute());
    }

    @Test
    public void tempoButtonsSliderAndTap() {
        activity = host.start();
        MidiProject project = activity.midiProject;
        activity.toolbar.findViewById(R.id.toolbarBpmButton).performClick();
        idle();
        View view = screen().requireView();
        // The BPM is set after the screen opens, so each button press steps from a known 100: plus
        // gives 101, two minus presses give 99.
        project.setBpm(100f);
        view.findViewById(R.id.plusImageButton).performClick();
        assertEquals(101f, project.getBpm(), 0f);
        view.findViewById(R.id.minusImageButton).performClick();
        view.findViewById(R.id.minusImageButton).performClick();
        assertEquals(99f, project.getBpm(), 0f);
        idle();
        // The label only updates after `idle`, while the model has changed already at the click.
        assertEquals("99", ((TextView) view.findViewById(R.id.bpmTextView)).getText().toString());

        SeekBar slider = view.findViewById(R.id.projectBpmSeekBar);
        // The slider's progress is taken as the BPM itself: 140 → 140.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 140, true);
        assertEquals(140f, project.getBpm(), 0f);

        // four taps half a second apart: 120 BPM
        for (int i = 0; i < 4; i++) {
            view.findViewById(R.id.tapButton).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // The truncated BPM must match the label text and the slider, so all three views follow a
        // tap tempo.
        int bpm = (int) project.getBpm();
        assertEquals(120f, project.getBpm(), 5f);
        assertEquals(String.valueOf(bpm), ((TextView) view.findViewById(R.id.bpmTextView)).getText().toString());
        assertEquals(bpm, slider.getProgress());
    }

    @Test
    public void reverbReachesProjectAndSynth() {
        activity = host.start();
        MidiProject project = activity.midiProject;
        View view = drawer(R.id.nav_reverb).requireView();
        ViewGroup bars = view.findViewById(R.id.seekbarsLayout);
        // Bars 0 and 3 of the seekbars layout drive room size and level. Progress divides by 100,
        // so 60 → 0.6 and 30 → 0.3, in both the project settings and the synth.
        SeekBar roomSize = bars.getChildAt(0).findViewById(R.id.seekBar);
        shadowOf(roomSize).getOnSeekBarChangeListener().onProgressChanged(roomSize, 60, true);
        SeekBar level = bars.getChildAt(3).findViewById(R.id.seekBar);
        shadowOf(level).getOnSeekBarChangeListener().onProgressChanged(level, 30, true);
        idle();
        assertEquals(0.6, project.getFluidSynthSettings().getNum("synth.reverb.room-size"), 1e-6);
        assertEquals(0.6, activity.fluidSynthService.getReverbRoomSize(), 1e-6);
        assertEquals(0.3, activity.fluidSynthService.getReverbLevel(), 1e-6);

        CheckBox enable = view.findViewById(R.id.reverbEnableCheckBox);
        // Toggling the checkbox writes `synth.reverb.active` as 1 or 0 into both the project
        // settings and the synth, with no idle needed.
        enable.setChecked(!enable.isChecked());
        int active = enable.isChecked() ? 1 : 0;
        assertEquals(active, project.getFluidSynthSettings().getInt("synth.reverb.active"));
        assertEquals(active, activity.fluidSynthService.settingsGetInt("synth.reverb.active"));

        // reset writes the defaults; the screen follows
        menu(R.id.fragmentReverbActionReset);
        assertEquals(0.2, activity.fluidSynthService.getReverbRoomSize(), 1e-6);
        assertEquals(20, roomSize.getProgress());
        assertTrue(enable.isChecked());
    }

    @Test
    public void soundFontAddedFromFolderGivesProgramsListAndUnload() throws Exception {
        // Builds an `sf2` folder on the emulated external storage with one SoundFont, copied from
        // a path on the machine running the tests, and one text file that the picker must hide.
        File folder = new File(Environment.getExternalStorageDirectory(), "sf2");
        assertTrue(folder.mkdirs() || folder.isDirectory());
        File kit = new File(folder, "Kit.sf2");
        Files.copy(Paths.get("/usr/share/sounds/sf2/TimGM6mb.sf2"), kit.toPath());
        Files.write(new File(folder, "notes.txt").toPath(), new byte[1]);
        // Storage permissions are granted before the activity starts, so the file picker can list
        // the folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.start();
        MidiProject project = activity.midiProject;
        int projectCount = project.getSoundFontsCount();

        drawer(R.id.nav_soundfonts);
        menu(R.id.action_add_soundfonts);
        assertTrue(screen() instanceof SelectSoundfontFragment);
        // Clicking the folder row enters it; the listing then holds only the parent entry and the
        // SoundFont.
        listItem(screen(), R.id.filesListView, "sf2");
        // only folders and SoundFont files are listed
        assertEquals(Arrays.asList("../", "Kit.sf2"), titles(screen()));
        listItem(screen(), R.id.filesListView, "Kit.sf2");
        assertEquals(projectCount + 1, project.getSoundFontsCount());
        SoundFont loaded = null;
        // The synth loads the file in the background, so the test polls up to 100 times, each
        // after `idle()`, until a synth SoundFont with the copied file's path shows up.
        for (int i = 0; i < 100 && loaded == null; i++) {
            idle();
            loaded = synthSoundFont(kit.getPath());
        }
        assertNotNull("SoundFont not loaded", loaded);

        // listed with its synth id
        Fragment list = screen();
        assertTrue(list instanceof SoundFontsFragment);
        ListView rows = list.requireView().findViewById(R.id.soundFontsList);
        // The new entry is appended, so row `projectCount` is the one just added, and its id
        // column must show the synth's id.
        View row = rows.getAdapter().getView(projectCount, null, rows);
        assertEquals(String.valueOf(loaded.id), ((TextView) row.findViewById(R.id.soundFontIdTextView)).getText().toString());

        // the channel programs now come from it
        FragmentsUtils.INSTANCE.showChannelProgramFragment(activity, 0);
        idle();
        RecyclerView programs = screen().requireView().findViewById(R.id.fragmentChannelProgramsRecyclerView);
        assertTrue(column(programs, R.id.channelProgramSoundFontTextView).contains("SF:" + loaded.id));

        // unload it from the list's row menu: out of the project and of the synth
        activity.onBackPressed();
        idle();
        rows = screen().requireView().findViewById(R.id.soundFontsList);
        row = rows.getAdapter().getView(projectCount, null, rows);
        row.findViewById(R.id.popupButton).performClick();
        // Popup entry 0 unloads: the project and the list shrink at once, while the synth drops
        // the file only after the following idle.
        popupItem(0);
        assertEquals(projectCount, project.getSoundFontsCount());
        assertEquals(projectCount, rows.getAdapter().getCount());
        idle();
        assertEquals(null, synthSoundFont(kit.getPath()));

        // Unload-all must leave the synth with no SoundFont at all, not only the project's.
        menu(R.id.action_unload_all_soundfonts);
        idle();
        assertEquals(0, activity.fluidSynthService.getSoundFontCount());
    }

    @Test
    public void projectSettingsAndReportCcReset() {
        activity = host.start();
        MidiProject project = activity.midiProject;
        View header = activity.navigationView.getHeaderView(0);
        header.findViewById(R.id.projectSettingsImageButton).performClick();
        idle();
        View view = screen().requireView();
        // Each switch is toggled rather than set, so the test works whatever the saved state was;
        // the project must follow immediately.
        Switch quantize = view.findViewById(R.id.quantizeSwitch);
        quantize.setChecked(!quantize.isChecked());
        assertEquals(quantize.isChecked(), project.getQuantize());
        Switch fills = view.findViewById(R.id.showFillControlsSwitch);
        fills.setChecked(!fills.isChecked());
        assertEquals(fills.isChecked(), project.showFillControls());
        ((Spinner) view.findViewById(R.id.introSequenceSpinner)).setSelection(2);
        idle();
        assertEquals(project.getSequence(1).getId(), project.getPerformModeIntroSequenceId());
        Switch autoFill = view.findViewById(R.id.nextSequenceAutoFillSwitch);
        autoFill.setChecked(!autoFill.isChecked());
        assertEquals(autoFill.isChecked() ? MidiProject.FILL_MODE_END : MidiProject.FILL_MODE_NONE,
                project.getPerformNextSequenceAutoFillMode());

        // Channel 2's volume is lowered first, so the report screen's CC reset action has
        // something to bring back to 127.
        project.getChannel(2).setCc(7, 10);
        view = drawer(R.id.nav_privacy_project_report).requireView();
        String report = ((TextView) view.findViewById(R.id.sequencesPatternLengthInTickTextView)).getText().toString();
        // The report lists the first sequence with its label in brackets.
        assertTrue(report.contains("(" + project.getSequence(0).getLabel() + ")"));
        menu(R.id.actionInitCc);
        assertEquals(127, project.getChannel(2).getCc(7));
    }

    /**
     * A down/up pair at (0, 0) with zero times, dispatched straight to the view, for controls that
     * react to touch events rather than clicks.
     */
    private void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /**
     * Searches the synth's loaded SoundFonts for one whose name equals the file path; returns null
     * when none matches, which the unload check relies on.
     */
    private SoundFont synthSoundFont(String path) {
        for (int i = 0; i < activity.fluidSynthService.getSoundFontCount(); i++) {
            SoundFont soundFont = activity.fluidSynthService.getSoundFont(i);
            if (soundFont != null && path.equals(soundFont.name)) return soundFont;
        }
        return null;
    }

    /** The text of one view in each row of a list. */
    @SuppressWarnings("unchecked")
    private static List<String> column(RecyclerView list, int textId) {
        // The cast lets one holder be created once and rebound for each position; each row's text
        // is copied into a string before the next bind overwrites it.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.bindViewHolder(holder, i);
            texts.add(((TextView) holder.itemView.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /**
     * `getView` with a null convert view builds a fresh row for each position, so every title is
     * read from its own view.
     */
    private static List<String> titles(Fragment fragment) {
        ListView list = fragment.requireView().findViewById(R.id.filesListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.soundFontTextView)).getText().toString());
        return titles;
    }

    /** Clicks the row of a file list that shows the given text. */
    private void listItem(Fragment fragment, int listId, String title) {
        ListView list = fragment.requireView().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.soundFontTextView)).getText().toString())) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(title + " not listed");
    }
}
