package net.raltenix.soundfont_drum_machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.raltenix.midi_project.MidiProject;
import net.raltenix.midi_project.MidiProjectChord;
import net.raltenix.midi_project.MidiProjectPattern;
import net.raltenix.midi_project.MidiProjectSequence;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** Chords of the edited sequence and the piano track they fill. */
@RunWith(RobolectricTestRunner.class)
public class ChordsJobsTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /** A note moved by octaves into the range the auto-fills use (piano 60-72, bass 24-36). */
    private static int inRange(int note, int min, int max) {
        while (note < min) note += 12;
        while (note > max) note -= 12;
        // Shifts by whole octaves into the inclusive range. For example, 62 with 24 to 36 goes 62,
        // 50, 38, 26.
        return note;
    }

    /** The bass track plays the chord's root on each drum hit from the chord's tick on. */
    private static void assertBassFollows(MidiProject project, int tick, int root) {
        int sequence = project.getEditSequenceIndex();
        MidiProjectPattern drums = project.getPattern(sequence, 0), bass = project.getPattern(sequence, project.getBassTrackIndex());
        int hits = 0;
        // Only ticks with a drum hit are checked, and the bass's first note-on there must be the
        // root moved into 24 to 36.
        for (int t = tick; t < drums.getLengthInTick(); t++) {
            if (drums.getTick(t).getNotesOnCount() == 0) continue;
            hits++;
            assertEquals("tick " + t, inRange(root, 24, 36), bass.getTick(t).getNotesOn().get(0).getValue());
        }
        // Without at least one hit the loop would check nothing and the test would pass emptily.
        assertTrue(hits > 0);
    }

    @Test
    public void chordAddedEditedAndDeletedDrivesThePianoTrack() {
        MainActivity activity = host.start();
        MidiProject project = activity.midiProject;
        MidiProjectSequence sequence = project.getEditSequence();
        // the bass track's auto-fill type "bass" (2), as the track settings set it
        project.getTrack(project.getBassTrackIndex()).setAutoFillFromChordsType(2);
        // a drum hit on every step: the bass takes a chord's root on a hit at the chord's tick
        int step = project.getResolution() / sequence.getDivision();
        // One hit per division step, each note-off one tick after its note-on.
        MidiProjectPattern drums = project.getPattern(project.getEditSequenceIndex(), 0);
        for (int t = 0; t < drums.getLengthInTick(); t += step) drums.addNote(t, 36, 100, t + 1);
        // Clears any chords already in the sequence, so the only chord found after the tap is the
        // one the tap added.
        for (int t = 0; t < sequence.getChordsPattern().getChordsCount(); t++) sequence.getChordsPattern().removeChord(t);
        activity.getToolbar().findViewById(R.id.toolbarSequenceModeGridImageButton).performClick();
        // Lets the grid fragment transaction and the layout finish before the menu is used.
        host.idle(Duration.ofMillis(500));
        shadowOf(activity).clickMenuItem(R.id.fragmentPatternActionChords);
        host.idle(Duration.ofMillis(500));
        View chordsFragment = activity.getSupportFragmentManager().findFragmentByTag("sequence_chords_fragment").getView();
        ViewGroup chords = chordsFragment.findViewById(R.id.chordsLayout);

        // add: zoomed in (the row is wider than the screen), a tap on the row through the screen
        // puts a chord on the division step under it, and the piano track plays it
        chordsFragment.findViewById(R.id.zoomPlusImageButton).performClick();
        host.idle(Duration.ofMillis(300));
        // The chords layout's grandparent is the row that takes the taps.
        View row = (View) chords.getParent().getParent();
        int[] at = new int[2], root = new int[2];
        row.getLocationInWindow(at);
        chordsFragment.getLocationInWindow(root);
        // Coordinates are relative to the chords fragment, which receives the touch. At 0.6 of the
        // row width the tap falls past tick 0, and +1 keeps y inside the row's top edge.
        float x = at[0] - root[0] + row.getWidth() * 0.6f, y = at[1] - root[1] + 1;
        GridJobsTest.touch(chordsFragment, MotionEvent.ACTION_DOWN, x, y);
        GridJobsTest.touch(chordsFragment, MotionEvent.ACTION_UP, x, y);
        host.idle(Duration.ofMillis(300));
        int tick = -1;
        // Keeps the last tick holding a chord, which is the tapped one once the chords were
        // cleared.
        for (int t = 0; t < sequence.getChordsPattern().getChordsCount(); t++) if (sequence.getChord(t, MidiProject.FILL_MODE_NONE) != null) tick = t;
        assertTrue(tick > 0);
        assertEquals(0, tick % step);
        MidiProjectChord chord = sequence.getChord(tick, MidiProject.FILL_MODE_NONE);
        assertEquals(60 + project.getScaleRootNote(), chord.getRoot());
        // A new chord is a root plus a fifth, at 60 plus the scale root.
        assertEquals(Arrays.asList(0, 7), chord.getIntervals());
        MidiProjectPattern piano = project.getPattern(project.getEditSequenceIndex(), 2); // MidiProject's piano track
        assertBassFollows(project, tick, chord.getRoot());
        // The piano plays the chord's fifth, moved into 60 to 72, at the chord's tick and nowhere
        // else.
        assertEquals(Collections.singletonList(tick), GridJobsTest.ticksOf(piano, inRange(chord.getRoot() + 7, 60, 72), false));

        // edit: the chord editor's root note buttons move the chord, and the piano follows
        View editor = activity.getSupportFragmentManager().findFragmentByTag("sequence_chord_fragment").getView();
        assertNotNull(editor);
        ((ViewGroup) editor.findViewById(R.id.rootNoteNotesLayout)).getChildAt(2).performClick();
        // Root button 2 sets the chord's pitch class to 2.
        assertEquals(2, chord.getRoot() % 12);
        assertEquals(Collections.singletonList(tick), GridJobsTest.ticksOf(piano, inRange(chord.getRoot(), 60, 72), false));
        assertBassFollows(project, tick, chord.getRoot());
        ((ViewGroup) editor.findViewById(R.id.intervalsLayout)).getChildAt(4).performClick();
        // Interval button 4 adds a note 4 semitones over the root to the piano part.
        assertEquals(Collections.singletonList(tick), GridJobsTest.ticksOf(piano, inRange(chord.getRoot() + 4, 60, 72), false));

        // delete: the menu removes the selected chord, and the piano falls silent
        shadowOf(activity).clickMenuItem(R.id.action_delete_selected_chord);
        host.idle(Duration.ofMillis(300));
        assertNull(sequence.getChord(tick, MidiProject.FILL_MODE_NONE));
        // With the chord gone, the piano pattern holds no notes at all.
        assertEquals(0, piano.getNotesOnCount());
    }
}
