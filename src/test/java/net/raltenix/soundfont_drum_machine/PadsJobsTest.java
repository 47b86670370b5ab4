/*
 * Tests that play the drum pads and the bass keyboard and record what the view model sends. Each
 * test starts the app, installs a Sent listener on the view model, and opens a screen from the
 * toolbar. It then touches keys or pads with GridJobsTest.touch and compares the recorded messages
 * with expected status-and-note pairs. The pad test also edits the pad map through the pad and
 * grid-size dialogs and checks both the map and the rebuilt pad grid.
 */
package net.raltenix.soundfont_drum_machine;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.raltenix.midi_project.MidiProject;
import net.raltenix.midi_project.MidiProjectDrumPadsMap;
import net.raltenix.soundfont_drum_machine.model.MainActivityViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drum pads and the bass keyboard, from the toolbar. */
@RunWith(RobolectricTestRunner.class)
public class PadsJobsTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /** Records what the view model sends on to the synth and the MIDI outputs. */
    static final class Sent implements MainActivityViewModel.OnSomethingListener {
        /**
         * Stored as Arrays.toString strings, so whole lists compare with equals.
         */
        final List<String> messages = new ArrayList<>();

        @Override public void onSend(byte[] data, int offset, int count, long timestamp) {
            // Keeps at most the status byte and the first data byte, so velocity is left out of
            // the comparison.
            int[] message = new int[Math.min(count, 2)];
            // The & 0xFF makes bytes unsigned, so a note-on status stays 144 rather than -112.
            for (int i = 0; i < message.length; i++) message[i] = data[offset + i] & 0xFF;
            messages.add(Arrays.toString(message));
        }
        @Override public void onRecordChange(boolean enable) {}
        @Override public void onMetronomeChange(boolean enable) {}
        @Override public void onPlayingSequenceIndexChanged(int index) {}
        @Override public void onPlayingSequencerItemIndexChanged(int index) {}
        @Override public void onPlayingFillModeChanged(int mode) {}
        @Override public void onNextPlayingSequenceIndexChanged(int index) {}
        @Override public void onPlayingTypeChanged(int type) {}
        @Override public void onAllNotesOff() {}
    }

    private static String message(int status, int channel, int note) {
        // Status ORed with channel. A note-on on channel 9 for note 36 is "[153, 36]".
        return Arrays.toString(new int[]{status | channel, note});
    }

    @Test
    public void padsSendTheirNotesAndDialogsEditPadAndGrid() {
        MainActivity activity = host.start();
        MidiProject project = activity.midiProject;
        MidiProjectDrumPadsMap map = project.getDrumPadsMap();
        Sent sent = new Sent();
        // Must be set before any touch, or the first messages would not be recorded.
        activity.viewModel.setOnSomethingListener(sent);
        activity.getToolbar().findViewById(R.id.toolbarSequenceModePadsImageButton).performClick();
        host.idle(Duration.ofMillis(500));
        View pads = activity.getSupportFragmentManager().findFragmentByTag(DrumPadsFragment.TAG).getView();
        ViewGroup grid = pads.findViewById(R.id.padsLayout);
        int channel = project.getTrack(0).getChannelNumber();
        int note = map.getEntry(0, 0).getNotes().get(0).noteValue;

        View pad = ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
        GridJobsTest.touch(pad, MotionEvent.ACTION_DOWN, 1, 1);
        GridJobsTest.touch(pad, MotionEvent.ACTION_UP, 1, 1);
        // Touch down sends the pad's note-on and touch up sends its note-off, both on the first
        // track's channel.
        assertEquals(Arrays.asList(message(0x90, channel, note), message(0x80, channel, note)), sent.messages);

        // a long press edits the pad: a second note, sent with the first
        pad.performLongClick();
        host.idle(Duration.ofMillis(300));
        androidx.fragment.app.DialogFragment padDialog = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("drum_pad_dialog_fragment");
        padDialog.getDialog().findViewById(R.id.addNoteButton).performClick();
        assertEquals(2, map.getEntry(0, 0).getNotesCount());
        padDialog.dismiss();
        host.idle(Duration.ofMillis(300));
        // Cleared so the next assert sees only the messages from the second touch.
        sent.messages.clear();
        pad = ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
        // Only a down is sent, so the test expects just note-ons: the pad's first note, then the
        // note 36 it now also holds.
        GridJobsTest.touch(pad, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(Arrays.asList(message(0x90, channel, note), message(0x90, channel, 36)), sent.messages);

        // the grid size dialog adds a column of pads
        int width = map.getPadsWidth();
        pads.findViewById(R.id.drumPadsSettingsImageButton).performClick();
        host.idle(Duration.ofMillis(300));
        androidx.fragment.app.DialogFragment sizeDialog = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("drum_pads_dialog_fragment");
        sizeDialog.getDialog().findViewById(R.id.widthPlusImageButton).performClick();
        assertEquals(width + 1, map.getPadsWidth());
        // Each row of the pad grid has one child per column, so the first row's child count must
        // follow the new width.
        assertEquals(width + 1, ((ViewGroup) grid.getChildAt(0)).getChildCount());
    }

    @Test
    public void keyboardKeysSendOnTheBassTrackChannel() {
        MainActivity activity = host.start();
        MidiProject project = activity.midiProject;
        Sent sent = new Sent();
        activity.viewModel.setOnSomethingListener(sent);
        activity.getToolbar().findViewById(R.id.toolbarSequenceModeBassImageButton).performClick();
        host.idle(Duration.ofMillis(500));
        ViewGroup keys = activity.getSupportFragmentManager().findFragmentByTag("select_note_dialog_fragment").getView().findViewById(R.id.keysLayout);
        // The keyboard plays on the channel of the track at the bass track index, not on track 0.
        int channel = project.getTrack(project.getBassTrackIndex()).getChannelNumber();

        // the first key is the C of the keyboard's lowest octave (3)
        View key = keys.getChildAt(0);
        GridJobsTest.touch(key, MotionEvent.ACTION_DOWN, 1, 1);
        GridJobsTest.touch(key, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(Arrays.asList(message(0x90, channel, 36), message(0x80, channel, 36)), sent.messages);
    }
}
