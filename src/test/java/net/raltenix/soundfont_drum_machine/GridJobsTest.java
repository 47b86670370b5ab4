/*
 * Robolectric tests that start the app through AppHost, open the pattern grid from the toolbar,
 * and drive its screens and dialogs with clicks and synthetic touches, then check the result on
 * the MidiProject directly. Each test calls openGrid first, because openGrid sets activity and
 * project and clears the edit pattern. After each UI action, host.idle lets fragment transactions
 * and posted work run before the asserts. touch and ticksOf are static and package-visible, so
 * PadsJobsTest can reuse touch.
 */
package net.raltenix.soundfont_drum_machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import net.raltenix.midi_project.MidiProject;
import net.raltenix.midi_project.MidiProjectFillPattern;
import net.raltenix.midi_project.MidiProjectNoteOn;
import net.raltenix.midi_project.MidiProjectPattern;
import net.raltenix.midi_project.MidiProjectTick;
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Editing a pattern in the grid and its dialogs, from the toolbar's Grid button. */
@RunWith(RobolectricTestRunner.class)
public class GridJobsTest {
    private final AppHost host = new AppHost();
    private MainActivity activity;
    /**
     * Set by openGrid; the tests read and write patterns through it instead of through the views.
     */
    private MidiProject project;

    @After
    public void stop() {
        host.stop();
    }

    private PatternFragment openGrid() {
        activity = host.start();
        project = activity.midiProject;
        // Emptying the edit pattern first means ticksOf and note counts see only the notes a test
        // adds itself.
        project.getEditPattern().clear();
        activity.getToolbar().findViewById(R.id.toolbarSequenceModeGridImageButton).performClick();
        host.idle(Duration.ofMillis(500));
        return (PatternFragment) fragment("grid_fragment");
    }

    private Fragment fragment(String tag) {
        // Passing the tag as the message makes a missing screen fail by name here, not with a
        // NullPointerException further on.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment;
    }

    private void menu(int id) {
        // The shadow delivers the item to the activity's options-menu handling, and the idle lets
        // the dialog or screen it opens appear.
        shadowOf(activity).clickMenuItem(id);
        host.idle(Duration.ofMillis(300));
    }

    static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0. Only the action and the coordinates
        // matter to the listeners under test.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled only after dispatch has returned, so no listener is still reading the event.
        event.recycle();
    }

    /** Ticks of the pattern holding a note-on (or, with off, a note-off) of the note. */
    static List<Integer> ticksOf(MidiProjectPattern pattern, int note, boolean off) {
        // Scans every tick index from 0 to getTickCount()-1, so the list comes out ascending. A
        // note-on at tick 12 with its note-off at 18 gives [12] with off false and [18] with off
        // true.
        List<Integer> ticks = new ArrayList<>();
        for (int i = 0; i < pattern.getTickCount(); i++) {
            MidiProjectTick tick = pattern.getTick(i);
            if (off ? tick.getNotesOff().stream().anyMatch(n -> n.getValue() == note)
                    : tick.getNotesOn().stream().anyMatch(n -> n.getValue() == note)) ticks.add(i);
        }
        return ticks;
    }

    private void pickDivision(String tag, String value) {
        View root = ((DialogFragment) fragment(tag)).getDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the value. Searching "2" would
        // also find "12", so the loop below clicks only the Buttons whose text is exactly equal.
        root.findViewsWithText(found, value, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (view instanceof Button && value.equals(((Button) view).getText().toString())) view.performClick();
        host.idle(Duration.ofMillis(200));
    }

    @Test
    public void gridAddsNoteSnappedToDivisionAndTapDeletesIt() {
        PatternFragment grid = openGrid();
        menu(R.id.fragmentPatternActionSequenceDivision);
        pickDivision("quantize_dialog_fragment", "8");
        assertEquals(8, project.getEditSequence().getDivision());

        // The first row of the grid; the test takes it to be the lowest displayed drum note,
        // picked on the next line.
        ViewGroup row = (ViewGroup) ((ViewGroup) grid.getView().findViewById(R.id.notesRowsLayout)).getChildAt(0);
        int note = Collections.min(project.getDrumNotesToDisplay());
        // Only ACTION_UP is sent, at 60% of the row width, which is past tick 0 and so must give a
        // note-on at a positive tick.
        touch(row, MotionEvent.ACTION_UP, row.getWidth() * 0.6f, 1);

        MidiProjectPattern pattern = project.getEditPattern();
        // Ticks per division step. With a resolution of 24 the step is 3, so the note-on must sit
        // on a multiple of 3 and its note-off exactly 3 ticks later.
        int step = project.getResolution() / 8;
        List<Integer> on = ticksOf(pattern, note, false);
        assertEquals(1, on.size());
        assertTrue(on.get(0) > 0);
        assertEquals(0, on.get(0) % step);
        assertEquals(Collections.singletonList(on.get(0) + step), ticksOf(pattern, note, true));

        View noteView = null;
        // Takes the last child whose content description is "Note"; the earlier assert leaves
        // exactly one such note.
        for (int i = 0; i < row.getChildCount(); i++)
            if ("Note".contentEquals(String.valueOf(row.getChildAt(i).getContentDescription()))) noteView = row.getChildAt(i);
        assertNotNull(noteView);
        noteView.performClick();
        assertTrue(ticksOf(pattern, note, false).isEmpty());

        // the grid editor's own division dialog keeps its value apart
        FragmentsUtils.INSTANCE.showSequenceGridEditorDivisionDialogFragment(activity, project.getEditSequenceIndex());
        host.idle(Duration.ofMillis(300));
        pickDivision("sequence_grid_editor_division_dialog_fragment", "12");
        assertEquals(12, project.getEditSequence().getGridEditorDivision());
        assertEquals(8, project.getEditSequence().getDivision());
    }

    @Test
    public void fillPutsDrumNoteEveryNStepsAndLongPressClearsIt() {
        openGrid();
        menu(R.id.pattern_action_fill_drum_pattern);
        Fragment fill = fragment("fill_drum_pattern_fragment");
        fill.getView().findViewById(R.id.stepPlusButton).performClick();
        View first = ((ViewGroup) fill.getView().findViewById(R.id.notesLayout)).getChildAt(0);
        // The note the first row of the fill screen puts in: the first note of drum group 0.
        int note = net.raltenix.generalmidistrings.GeneralMidiStringsUtils.getDrumGroupNotes(activity.getResources(), 0).get(0).noteValue;

        first.performClick();
        MidiProjectPattern pattern = project.getEditPattern();
        // After one press of the step plus button, the expected ticks are every second division
        // step. With a pattern of 96 ticks and a step of 6, they are 0, 12, 24 and so on up to 84.
        int step = project.getResolution() / project.getEditSequence().getDivision();
        List<Integer> expected = new ArrayList<>();
        for (int t = 0; t < pattern.getLengthInTick(); t += 2 * step) expected.add(t);
        assertEquals(expected, ticksOf(pattern, note, false));

        first.performLongClick();
        assertTrue(ticksOf(pattern, note, false).isEmpty());
        // Stops playback through the view model before the test ends.
        activity.viewModel.stopPlaying();
    }

    @Test
    public void clearDialogClearsOneNoteThenThePattern() {
        openGrid();
        MidiProjectPattern pattern = project.getEditPattern();
        // Two different drum notes, so the clear dialog lists two rows.
        pattern.addNote(0, 36, 100, 6);
        pattern.addNote(12, 38, 100, 18);
        menu(R.id.action_clear);
        DialogFragment dialog = (DialogFragment) fragment("clear_pattern_dialog_fragment");
        ViewGroup notes = dialog.getDialog().findViewById(R.id.drumNotesView);
        assertEquals(2, notes.getChildCount());

        // Clicking one row clears only that note's note-ons and leaves the other note.
        notes.getChildAt(0).performClick();
        assertEquals(1, pattern.getNotesOnCount());
        dialog.getDialog().findViewById(R.id.clearPatternButton).performClick();
        assertEquals(0, pattern.getNotesOnCount());
    }

    @Test
    public void importCopiesAnotherSequencesPatternLooped() {
        openGrid();
        // Source is pattern 0 of sequence 1; target is pattern 0 of sequence 0, the one the dialog
        // is opened for.
        MidiProjectPattern source = project.getPattern(1, 0, MidiProject.FILL_MODE_NONE);
        MidiProjectPattern target = project.getPattern(0, 0, MidiProject.FILL_MODE_NONE);
        // Note 81 marks the target's old content. If the clear switch had no effect, tick 0 would
        // still hold 81 and the comparison below would fail.
        target.addNote(0, 81, 100, 1);
        assertTrue(source.getNotesOnCount() > 0);
        FragmentsUtils.INSTANCE.showImportPatternDialogFragment(activity, 0, 0, project.getPatternIndex(0, 0), MidiProject.FILL_MODE_NONE);
        host.idle(Duration.ofMillis(300));
        DialogFragment dialog = (DialogFragment) fragment("import_pattern_dialog_fragment");
        ((Spinner) dialog.getDialog().findViewById(R.id.srcSequenceSpinner)).setSelection(1);
        ((Switch) dialog.getDialog().findViewById(R.id.clearPatternBeforeImportSwitch)).setChecked(true);
        dialog.getDialog().findViewById(R.id.importButton).performClick();

        // Each target tick i is compared with source tick i modulo the source length, so a shorter
        // source must repeat. With a 48-tick source, target tick 60 is checked against source tick
        // 12.
        for (int i = 0; i < target.getLengthInTick(); i++) {
            List<Integer> want = new ArrayList<>(), got = new ArrayList<>();
            for (MidiProjectNoteOn n : source.getTick(i % source.getLengthInTick()).getNotesOn()) want.add(n.getValue());
            for (MidiProjectNoteOn n : target.getTick(i).getNotesOn()) got.add(n.getValue());
            assertEquals("tick " + i, want, got);
        }
    }

    @Test
    public void velocityDragSetsTheNoteVelocity() {
        openGrid();
        MidiProjectPattern pattern = project.getEditPattern();
        pattern.addNote(0, 36, 100, 6);
        // Channel 9 and note 36, matching the note added to tick 0 above.
        FragmentsUtils.INSTANCE.showPatternVelocityFragment(activity, project.getEditSequenceIndex(), 9, 36);
        host.idle(Duration.ofMillis(500));
        View notes = fragment("pattern_velocity_dialog_fragment").getView().findViewById(R.id.notesLayout);
        // A quarter of the way down the bars layout.
        float y = notes.getHeight() / 4f;
        touch(notes, MotionEvent.ACTION_DOWN, 0, y);
        touch(notes, MotionEvent.ACTION_UP, 0, y);
        // Velocity falls linearly from 127 at the top to 0 at the bottom. With a height of 100, y
        // is 25, which gives 127 - 31.75 = 95.25, truncated to 95.
        assertEquals((int) (127 - y * 127.0 / notes.getHeight()), pattern.getTick(0).getNoteOnEventByNoteValue(36).getVelocity());
    }

    @Test
    public void patternSettingsTurnFillOnAndSetItsStartBeat() {
        openGrid();
        FragmentsUtils.INSTANCE.showPatternSettingsFragment(activity, PatternSettingsFragment.ACTION_UPDATE, project.getPatternIndex(project.getEditSequenceIndex(), 0));
        host.idle(Duration.ofMillis(300));
        ViewGroup rows = fragment("pattern_settings_fragment").getView().findViewById(R.id.fillPatternsLayout);
        host.main.pause().resume();
        // One settings row per fill pattern of the plain pattern.
        assertEquals(project.getEditPattern(MidiProject.FILL_MODE_NONE).getFillPatterns().size(), rows.getChildCount());
        // Row order is taken to follow fill-mode order, so the row at index FILL_MODE_BREAK edits
        // the break fill.
        ViewGroup row = (ViewGroup) rows.getChildAt(MidiProject.FILL_MODE_BREAK);
        MidiProjectFillPattern fill = project.getEditPattern(MidiProject.FILL_MODE_NONE).getFillPattern(MidiProject.FILL_MODE_BREAK);
        boolean enabled = fill.isEnable();

        ((CheckBox) row.findViewById(R.id.enableCheckBox)).performClick();
        assertNotEquals(enabled, fill.isEnable());
        ((ViewGroup) row.findViewById(R.id.beatsLayout)).getChildAt(2).performClick();
        // The third beat button sets the fill's start to the beginning of beat index 2. With a
        // 96-tick bar in 4, that is 2 * 96 / 4 = 48.
        assertEquals(2 * fill.getPattern().getBarTickCount() / fill.getPattern().getNumerator(), fill.getStartTick());
    }

    @Test
    public void selectedDrumRowsAreTheRowsTheGridShows() {
        PatternFragment grid = openGrid();
        int rows = project.getDrumNotesToDisplay().size();
        menu(R.id.fragmentPatternActionSelectPercussions);
        View root = fragment("SelectGridDrumNotesFragment").getView();
        Switch off = null;
        // The first switch found that is off, so clicking it adds a drum note to the displayed
        // set.
        for (Switch s : allSwitches(root)) if (!s.isChecked()) { off = s; break; }
        assertNotNull(off);
        off.performClick();
        // Each switch's tag holds the note value it toggles.
        assertTrue(project.getDrumNotesToDisplay().contains((Integer) off.getTag()));

        // Back returns to the grid, which is looked up again and is expected to show one more row.
        activity.onBackPressed();
        host.idle(Duration.ofMillis(500));
        grid = (PatternFragment) fragment("grid_fragment");
        assertEquals(rows + 1, ((ViewGroup) grid.getView().findViewById(R.id.notesRowsLayout)).getChildCount());
    }

    private static List<Switch> allSwitches(View view) {
        // Depth-first search in child order that collects every Switch under the view.
        List<Switch> found = new ArrayList<>();
        if (view instanceof Switch) found.add((Switch) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(allSwitches(((ViewGroup) view).getChildAt(i)));
        return found;
    }
}
