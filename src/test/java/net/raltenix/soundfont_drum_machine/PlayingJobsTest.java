/*
 * Robolectric tests of playback, the sequencer and sequence screens, MIDI recording and track
 * deletion, driven through the running MainActivity. Tap swaps the view model's listeners for
 * reflective proxies that record note messages, all-notes-off calls and clock events before
 * forwarding each call to the activity's own listeners. assertPlayed then groups the recorded
 * notes by the clock event that follows them and compares each group with expectedNotes, which
 * rebuilds a tick's notes from the project model. The helpers row, popup, dialogView,
 * clickInDialog and settings work the RecyclerView rows, popup menus, dialogs and spinners, each
 * followed by an idle of the host so posted work runs before the next check.
 */
package net.raltenix.soundfont_drum_machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.raltenix.android_midi_clock_service.AndroidMidiClockService;
import net.raltenix.midi_clock_service.MidiClockCalculator;
import net.raltenix.midi_project.MidiProject;
import net.raltenix.midi_project.MidiProjectNoteOn;
import net.raltenix.midi_project.MidiProjectPattern;
import net.raltenix.midi_project.MidiProjectSequence;
import net.raltenix.midi_project.MidiProjectSequencer;
import net.raltenix.midi_project.MidiProjectTick;
import net.raltenix.midi_project.MidiProjectTrack;
import net.raltenix.midi_project.MidiProjectTrackPatternLink;
import net.raltenix.midiconnector.miditools.MidiPortWrapper;
import net.raltenix.soundfont_drum_machine.adapters.DragDropItemTouchHelperAdapter;
import net.raltenix.soundfont_drum_machine.model.MainActivityViewModel;
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Play and stop, the sequencer, the sequences, MIDI record. */
@RunWith(RobolectricTestRunner.class)
public class PlayingJobsTest {
    /**
     * Started by each test through host.start(); stop() shuts it down after the test.
     */
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void toolbarAndNotificationPlayThePatternAtProjectBpmAndStopSendsAllNotesOff() {
        MainActivity activity = host.start();
        MidiProject project = activity.midiProject;
        // Installed before playback so the proxied listeners see every message and clock event
        // from the start.
        Tap tap = Tap.install(activity);
        AndroidMidiClockService clock = activity.viewModel.midiClockServiceLiveData().getValue();

        // a muted track (channel 1 plays in the first sequence) and a muted drum of the drum track
        MidiProjectSequence sequence = project.getSequence(0);
        project.setTrackMute(2, true);
        // The note value comes from the first note-on in the pattern of the sequence's first track
        // link; muting that drum should drop its note-ons from the played output.
        project.getDrum(firstDrumNote(project, sequence)).setMute(true);

        activity.toolbar.findViewById(R.id.toolbarStartImageButton).performClick();
        host.idle(Duration.ofMillis(1500));
        // Counted before Stop so the comparison below isolates the all-notes-off sent by stopping.
        int allNotesOff = tap.count("allNotesOff");
        activity.toolbar.findViewById(R.id.toolbarStopImageButton).performClick();
        assertFalse(clock.isRunning());
        assertTrue(tap.count("allNotesOff") > allNotesOff);

        // the clock runs at the project's BPM: 24 clocks a beat
        assertEquals(project.getBpm(), clock.getBpm(), 0f);
        List<Object[]> clocks = tap.clocks();
        // The rate is taken from the second clock event to the last: the index difference times
        // 1e9 divided by the nanoTime difference gives clocks per second.
        Object[] first = clocks.get(1), last = clocks.get(clocks.size() - 1);
        // Entries are {Integer clock index, Long nanoTime}, hence the casts.
        double perSecond = ((int) last[0] - (int) first[0]) * 1e9 / ((long) last[1] - (long) first[1]);
        // At 120 BPM the expected rate is 24 × 120 / 60 = 48 clocks a second, with a 30 %
        // tolerance of 14.4.
        assertEquals(24 * project.getBpm() / 60, perSecond, 24 * project.getBpm() / 60 * 0.3);

        // each clock sends its tick's notes track by track, note-offs before note-ons,
        // without the muted track's and the muted drum's note-ons
        assertPlayed(tap, project, sequence);

        // the notification's Play and Stop reach the same clock
        tap.clear();
        // In this test, extra value 1 acts as Play and 0 as Stop.
        activity.sendBroadcast(new Intent("notification_action").putExtra("notification_broadcast_action_id", 1));
        host.idle(Duration.ofMillis(300));
        assertTrue(clock.isRunning() && tap.clocks().size() > 0);
        activity.sendBroadcast(new Intent("notification_action").putExtra("notification_broadcast_action_id", 0));
        host.idle(Duration.ofMillis(100));
        assertFalse(clock.isRunning());
        assertTrue(tap.count("allNotesOff") > 0);
    }

    @Test
    public void sequencerItemsAreAddedEditedDuplicatedDeletedReorderedAndPlayedFrom() {
        MainActivity activity = host.start();
        MidiProject project = activity.midiProject;
        MidiProjectSequencer sequencer = project.getSequencer();
        project.showFillControls(true);
        RecyclerView rows = activity.findViewById(R.id.itemsRecyclerView);

        // edit item 1 (Verse x4): another sequence, one loop more, a break fill on loop 1
        popup(row(rows, 1).findViewById(R.id.sequencerItemOptionMenuImageButton), R.id.sequencer_item_settings);
        ((Spinner) dialogView(R.id.sequenceSpinner)).setSelection(2);
        host.idle(Duration.ofMillis(100));
        // One press takes Verse from 4 loops to 5.
        clickInDialog(R.id.itemLoopPlusButton, 1);
        ((ViewGroup) dialogView(R.id.fillBreakSequencesLayout)).getChildAt(0).performClick();
        assertEquals(project.getSequence(2).getId(), sequencer.getItem(1).getSequenceId());
        assertEquals(5, sequencer.getItem(1).getNumberOfLoop());
        assertTrue(sequencer.getItem(1).containsFillBreakNumber(0));
        // the row shows the new sequence and loops at once
        assertEquals("2. " + project.getSequence(2).getLabel(), ((TextView) row(rows, 1).findViewById(R.id.sequencerItemLabelTextView)).getText().toString());
        assertEquals("x5", ((TextView) row(rows, 1).findViewById(R.id.sequencerItemLoopTextView)).getText().toString());
        // loops stay within 1-32
        clickInDialog(R.id.itemLoopPlusButton, 40);
        assertEquals(32, sequencer.getItem(1).getNumberOfLoop());
        clickInDialog(R.id.itemLoopMinusButton, 40);
        assertEquals(1, sequencer.getItem(1).getNumberOfLoop());
        ShadowDialog.getLatestDialog().dismiss();

        // duplicate item 0 (Intro x1) with 3 loops and an end fill on loop 2: inserted after it
        popup(row(rows, 0).findViewById(R.id.sequencerItemOptionMenuImageButton), R.id.sequencer_item_duplicate);
        // Two presses take Intro from 1 loop to 3.
        clickInDialog(R.id.itemLoopPlusButton, 2);
        ((ViewGroup) dialogView(R.id.fillEndSequencesLayout)).getChildAt(1).performClick();
        clickInDialog(R.id.duplicateButton, 1);
        // The sequencer had 4 items, so the duplicate makes 5 and sits at index 1, right after its
        // source.
        assertEquals(5, sequencer.getItemsCount());
        assertEquals(sequencer.getItem(0).getSequenceId(), sequencer.getItem(1).getSequenceId());
        assertEquals(3, sequencer.getItem(1).getNumberOfLoop());
        assertTrue(sequencer.getItem(1).containsFillEndNumber(1) && !sequencer.getItem(0).containsFillEndNumber(1));

        // add an item after item 0 (create mode): its fills are the new item's, not item 0's
        FragmentsUtils.INSTANCE.showSequencerItemSettingsDialogFragment(activity, SequencerItemSettingsDialogFragment.ACTION_CREATE, 0);
        host.idle(Duration.ofMillis(200));
        clickInDialog(R.id.itemLoopPlusButton, 1);
        ((ViewGroup) dialogView(R.id.fillBreakSequencesLayout)).getChildAt(1).performClick();
        clickInDialog(R.id.addButton, 1);
        assertEquals(6, sequencer.getItemsCount());
        assertEquals(2, sequencer.getItem(1).getNumberOfLoop());
        assertTrue(sequencer.getItem(1).containsFillBreakNumber(1) && !sequencer.getItem(0).containsFillBreakNumber(1));

        // delete the last item
        popup(row(rows, 5).findViewById(R.id.sequencerItemOptionMenuImageButton), R.id.sequencer_item_delete);
        assertEquals(5, sequencer.getItemsCount());

        // reorder: drag item 0 below item 1
        int first = sequencer.getItem(0).getSequenceId(), second = sequencer.getItem(1).getSequenceId();
        shadowOf(activity).clickMenuItem(R.id.fragmentSequencerActionOrder);
        host.idle(Duration.ofMillis(200));
        RecyclerView order = activity.findViewById(R.id.sequencesRecyclerView);
        ((DragDropItemTouchHelperAdapter) order.getAdapter()).onItemMove(0, 1);
        assertEquals(second, sequencer.getItem(0).getSequenceId());
        assertEquals(first, sequencer.getItem(1).getSequenceId());
        // Going back leaves the order screen for the items list.
        activity.onBackPressed();
        host.idle(Duration.ofMillis(200));

        // play from item 3: the clock plays that item's sequence
        Tap tap = Tap.install(activity);
        // The items list is looked up again after going back rather than reusing the earlier
        // reference.
        rows = activity.findViewById(R.id.itemsRecyclerView);
        row(rows, 3).findViewById(R.id.playButton).performClick();
        assertEquals(3, activity.viewModel.getPlayingSequencerItemIndex());
        // Runs for 800 ms; the play index is checked again afterwards to show playback stayed on
        // item 3.
        play(activity, 800);
        MidiProjectSequence played = project.getSequenceById(sequencer.getItem(3).getSequenceId());
        assertPlayed(tap, project, played);
        assertEquals(3, activity.viewModel.getPlayingSequencerItemIndex());
    }

    @Test
    public void sequencesAreCreatedEditedDuplicatedReorderedAndOpenedInTheGrid() {
        MainActivity activity = host.start();
        MidiProject project = activity.midiProject;
        shadowOf(activity).clickMenuItem(R.id.fragmentSequencerActionSequences);
        host.idle(Duration.ofMillis(200));
        // Baseline counts taken before anything is created.
        int sequences = project.getSequenceCount(), patterns = project.getPatternCount(), items = project.getSequencer().getItemsCount();

        // create: 3/8, 4 bars, division 16, with one pattern per track and a sequencer item
        activity.findViewById(R.id.sequencerAddSequenceImageButton).performClick();
        host.idle(Duration.ofMillis(200));
        ((EditText) activity.findViewById(R.id.sequenceNameEditText)).setText("Bridge");
        // These are spinner positions, not values; the assertion below shows that they give 3/8, 4
        // bars and division 16.
        settings(activity, 2, 5, 3, 7);
        activity.findViewById(R.id.addButton).performClick();
        host.idle(Duration.ofMillis(200));
        MidiProjectSequence bridge = project.getSequence(sequences);
        assertEquals("Bridge 3/8 4 16", bridge.getLabel() + " " + bridge.getNumerator() + "/" + bridge.getDenominator() + " " + bridge.getNumberOfBars() + " " + bridge.getDivision());
        // Expected length is 96 × numerator × bars / denominator: 96 × 3 × 4 / 8 = 144 ticks.
        assertEquals(96 * 3 * 4 / 8, bridge.getLengthInTick());
        // Creating a sequence adds one pattern per track.
        assertEquals(patterns + project.getTracks().size(), project.getPatternCount());
        assertEquals(project.getTracks().size(), bridge.getTrackPatternLinkCount());
        assertEquals(items + 1, project.getSequencer().getItemsCount());
        assertEquals(bridge.getId(), project.getSequencer().getItem(items).getSequenceId());

        // edit sequence 2's settings; its custom BPM steps from its own BPM, not the edited one's
        project.setSequenceBpm(0, 120);
        RecyclerView rows = activity.findViewById(R.id.itemsRecyclerView);
        popup(row(rows, 2).findViewById(R.id.optionMenuImageButton), R.id.item_sequence_settings);
        // Positions 6, 5, 0, 4 give 7/8, 1 bar and division 6, per the assertion below.
        settings(activity, 6, 5, 0, 4);
        host.idle(Duration.ofMillis(200));
        MidiProjectSequence chorus = project.getSequence(2);
        assertEquals("7/8 1 6", chorus.getNumerator() + "/" + chorus.getDenominator() + " " + chorus.getNumberOfBars() + " " + chorus.getDivision());
        float bpm = chorus.getBpm();
        ((CompoundButton) activity.findViewById(R.id.customBpmSwitch)).setChecked(true);
        host.idle(Duration.ofMillis(100));
        assertTrue(chorus.customBpm());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.customBpmButtonsLayout).getVisibility());
        activity.findViewById(R.id.customBpmIncreaseButton).performClick();
        activity.findViewById(R.id.customBpmIncreaseButton).performClick();
        host.idle(Duration.ofMillis(100));
        // Each Increase press adds 1 BPM, so two presses add 2.
        assertEquals(bpm + 2, chorus.getBpm(), 0f);
        // The label shows the BPM as an integer.
        assertEquals(String.valueOf((int) (bpm + 2)), ((TextView) activity.findViewById(R.id.customBpmTextView)).getText().toString());
        activity.onBackPressed();
        host.idle(Duration.ofMillis(200));

        // duplicate sequence 1: a copy at the end with its own patterns and a sequencer item
        MidiProjectSequence verse = project.getSequence(1);
        rows = activity.findViewById(R.id.itemsRecyclerView);
        popup(row(rows, 1).findViewById(R.id.optionMenuImageButton), R.id.item_sequence_duplicate);
        ((EditText) activity.findViewById(R.id.sequenceNameEditText)).setText("Verse 2");
        // the copy's screen leaves the source's settings alone
        int division = verse.getDivision();
        Spinner divisions = activity.findViewById(R.id.divisionSpinner);
        // Moves the spinner one position on, wrapping to 0 past the last entry.
        divisions.setSelection((divisions.getSelectedItemPosition() + 1) % divisions.getCount());
        host.idle(Duration.ofMillis(200));
        assertEquals(division, verse.getDivision());
        // The duplicate is only created by this menu action, after the name and spinner are set.
        shadowOf(activity).clickMenuItem(R.id.fragmentSequenceSettingsActionDuplicate);
        host.idle(Duration.ofMillis(200));
        MidiProjectSequence copy = project.getSequence(project.getSequenceCount() - 1);
        assertEquals("Verse 2", copy.getLabel());
        // Two sets of per-track patterns now exist beyond the baseline: the Bridge's and the
        // copy's.
        assertEquals(patterns + 2 * project.getTracks().size(), project.getPatternCount());
        assertEquals(copy.getId(), project.getSequencer().getItem(items + 1).getSequenceId());
        // The copy links to a different pattern id yet holds the same notes at tick 0.
        assertTrue(verse.getTrackPatternLink(0).getPatternId() != copy.getTrackPatternLink(0).getPatternId());
        assertEquals(expectedNotes(project, verse, 0), expectedNotes(project, copy, 0));

        // reorder: drag sequence 0 below sequence 1
        MidiProjectSequence intro = project.getSequence(0);
        shadowOf(activity).clickMenuItem(R.id.action_reorder);
        host.idle(Duration.ofMillis(200));
        ((DragDropItemTouchHelperAdapter) ((RecyclerView) activity.findViewById(R.id.sequencesRecyclerView)).getAdapter()).onItemMove(0, 1);
        assertEquals(verse, project.getSequence(0));
        assertEquals(intro, project.getSequence(1));
        activity.onBackPressed();
        host.idle(Duration.ofMillis(200));

        // a row opens its sequence in the grid
        rows = activity.findViewById(R.id.itemsRecyclerView);
        // Clicking a row, not its menu button, opens that sequence in the grid.
        row(rows, 2).performClick();
        host.idle(Duration.ofMillis(300));
        assertEquals(2, project.getEditSequenceIndex());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("grid_fragment").isVisible());
    }

    @Test
    public void recordWritesNotesFromAMidiInputAtTheirClockTicks() throws Exception {
        MainActivity activity = host.start();
        MidiProject project = activity.midiProject;
        AndroidMidiClockService clock = activity.viewModel.midiClockServiceLiveData().getValue();
        Tap tap = Tap.install(activity);

        // the loopback device's output port, connected as the app's MIDI input
        MidiPortWrapper loopbackOut = null;
        // Picks the output port whose device name property is "Loopback"; if several match, the
        // last one wins.
        for (MidiPortWrapper port : activity.midiConnectorService.getOutputPorts())
            if ("Loopback".equals(port.getDeviceInfo().getProperties().getString(MidiDeviceInfo.PROPERTY_NAME))) loopbackOut = port;
        activity.midiConnectorService.connectOutputPort(loopbackOut);
        MidiDevice[] device = new MidiDevice[1];
        // openDevice reports the device through a callback on the main looper; a one-element array
        // lets the lambda store it, and the idle lets that callback run.
        activity.getSystemService(MidiManager.class).openDevice(loopbackOut.getDeviceInfo(), d -> device[0] = d, new Handler(Looper.getMainLooper()));
        host.idle(Duration.ofMillis(300));
        // Messages written to input port 0 of the loopback device are expected to reach the app
        // through the output port connected above.
        MidiInputPort keyboard = device[0].openInputPort(0);

        // record on, clock running: a note on channel 0 goes to the bass track of the edited sequence
        project.setQuantize(false);
        activity.viewModel.setRecord(true);
        activity.viewModel.startPlaying(false, false);
        host.idle(Duration.ofMillis(300));
        // 0x90 is note-on on channel 0 with note 60 and velocity 100; the 0x80 message below is
        // its note-off.
        int[] on = sendAt(clock, keyboard, new byte[] {(byte) 0x90, 60, 100});
        host.idle(Duration.ofMillis(300));
        int[] off = sendAt(clock, keyboard, new byte[] {(byte) 0x80, 60, 0});
        activity.viewModel.stopPlaying();

        // The played note was also forwarded to the synth as "on 0 60".
        assertTrue(tap.events().contains("on 0 60"));
        MidiProjectSequence sequence = project.getSequence(project.getEditSequenceIndex());
        MidiProjectPattern pattern = project.getPatternById(sequence.getTrackPatternLinkByTrackId(project.getTrack(1).getId()).getPatternId());
        int onTick = -1, offTick = -1;
        // Scans every tick of the sequence; if a note appears at several ticks, the last one is
        // kept.
        for (int tick = 0; tick < sequence.getLengthInTick(); tick++) {
            if (pattern.getTick(tick).hasNoteOnEvent(60)) onTick = tick;
            for (int i = 0; i < pattern.getTick(tick).getNotesOffCount(); i++)
                if (pattern.getTick(tick).getNoteOff(i).getValue() == 60) offTick = tick;
        }
        // The recorded tick must lie between the clock indexes read just before and just after the
        // send; the message shows the values on failure.
        assertTrue(onTick + " in " + on[0] + ".." + on[1], onTick >= on[0] && onTick <= on[1]);
        assertTrue(offTick + " in " + off[0] + ".." + off[1], offTick >= off[0] && offTick <= off[1]);
        assertEquals(100, pattern.getTick(onTick).getNoteOnEventByNoteValue(60).getVelocity());
    }

    /** Sends one message and returns the clock index just before and just after. */
    private static int[] sendAt(AndroidMidiClockService clock, MidiInputPort port, byte[] message) throws java.io.IOException {
        // If the clock does not advance during the send, before and after are equal and the window
        // is one tick wide.
        int before = clock.getSequenceClockIndex();
        port.send(message, 0, message.length);
        return new int[] {before, clock.getSequenceClockIndex()};
    }

    @Test
    public void deletingATrackDeletesItsPatternsIncludingTheFirstOne() {
        // A fresh project with its default content, without the UI.
        MidiProject project = new MidiProject();
        int firstPatternId = project.getSequence(0).getTrackPatternLink(0).getPatternId();
        // The first pattern sits at index 0, which is the edge case this test covers.
        assertEquals(0, project.getPatternIndexById(firstPatternId));
        project.deleteTrackById(project.getTrack(0).getId());
        // The track's pattern is gone after deletion.
        assertEquals(null, project.getPatternById(firstPatternId));
        // Deleting the track also removes the sequence's link to it, leaving none here.
        assertEquals(0, project.getSequence(0).getTrackPatternLinkCount());
    }

    /** The notes sent between clock events are, for each tick, the ones the sequence holds. */
    static void assertPlayed(Tap tap, MidiProject project, MidiProjectSequence sequence) {
        // Events are strings (notes, "allNotesOff") or Object[] clock markers. The notes recorded
        // since the previous marker are compared with expectedNotes for the marker's index used as
        // a tick. For example, "on 9 36" followed by {0, t} must match the notes at tick 0. Notes
        // after the last marker are never checked.
        List<String> group = new ArrayList<>();
        int checked = 0, notes = 0;
        for (Object event : tap.events()) {
            if (event instanceof Object[]) {
                int tick = (int) ((Object[]) event)[0];
                assertEquals("tick " + tick, expectedNotes(project, sequence, tick), group);
                notes += group.size();
                group.clear();
                checked++;
            } else if (!"allNotesOff".equals(event)) {
                group.add((String) event);
            }
        }
        // At least 11 clock events and at least one note must have been checked, so an empty run
        // cannot pass.
        assertTrue(checked > 10 && notes > 0);
    }

    private View row(RecyclerView rows, int position) {
        host.idle(Duration.ofMillis(100));
        // A forced measure and layout at 1080 by 4000 px makes the RecyclerView bind view holders,
        // which findViewHolderForAdapterPosition needs to return the row.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a row's option menu (an androidx PopupMenu) and picks the item with this id. */
    private void popup(View anchor, int itemId) {
        anchor.performClick();
        host.idle(Duration.ofMillis(100));
        // The menu's items are found in a ListView somewhere inside the latest popup window's
        // content.
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // Clicks by position and id, with no row view passed.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                host.idle(Duration.ofMillis(200));
                return;
            }
        }
        // Reached only when no menu entry has the requested id.
        throw new AssertionError("menu item not found");
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView found, or null.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        return null;
    }

    private static <T extends View> T dialogView(int id) {
        // Always looks in the most recently shown dialog.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private void clickInDialog(int id, int times) {
        // All clicks run back to back, followed by one 100 ms idle.
        for (int i = 0; i < times; i++) dialogView(id).performClick();
        host.idle(Duration.ofMillis(100));
    }

    /** Toolbar Start, a while, toolbar Stop (shown while playing). */
    private void play(MainActivity activity, int millis) {
        activity.toolbar.findViewById(R.id.toolbarStartImageButton).performClick();
        host.idle(Duration.ofMillis(millis));
        // The Stop button being visible confirms that playback actually started.
        assertEquals(View.VISIBLE, activity.toolbar.findViewById(R.id.toolbarStopImageButton).getVisibility());
        activity.toolbar.findViewById(R.id.toolbarStopImageButton).performClick();
        host.idle(Duration.ofMillis(100));
    }

    /** Sequence settings: numerator, denominator, bars and division spinner positions. */
    private static void settings(MainActivity activity, int... positions) {
        // The positions must come in the same order as these spinner ids.
        int[] ids = {R.id.timeSignatureNumeratorSpinner, R.id.timeSignatureDenominatorSpinner, R.id.numberOfBarSpinner, R.id.divisionSpinner};
        for (int i = 0; i < ids.length; i++) ((Spinner) activity.findViewById(ids[i])).setSelection(positions[i]);
    }

    static int firstDrumNote(MidiProject project, MidiProjectSequence sequence) {
        // Walks the pattern of the sequence's first track link, treated as the drum track, from
        // tick 0 upward and returns the first note-on's value.
        for (int tick = 0; ; tick++) {
            MidiProjectTick events = project.getPatternById(sequence.getTrackPatternLink(0).getPatternId()).getTick(tick);
            if (events.getNotesOnCount() > 0) return events.getNoteOn(0).getValue();
        }
    }

    /** The notes one tick of a sequence sends: per track, its note-offs, then its playing note-ons. */
    static List<String> expectedNotes(MidiProject project, MidiProjectSequence sequence, int tick) {
        // Tracks are visited in link order, matching the track-by-track sending order that
        // assertPlayed checks.
        List<String> notes = new ArrayList<>();
        for (MidiProjectTrackPatternLink link : sequence.getTrackPatternLinks()) {
            MidiProjectTrack track = project.getTrackById(link.getTrackId());
            MidiProjectTick events = project.getPatternById(link.getPatternId()).getTick(tick);
            // Links whose track or tick cannot be found add nothing.
            if (track == null || events == null) continue;
            for (int i = 0; i < events.getNotesOffCount(); i++)
                notes.add("off " + track.getChannelNumber() + " " + events.getNoteOff(i).getValue());
            // Note-offs are listed even for a muted track; only its note-ons are left out.
            if (track.getMute()) continue;
            for (MidiProjectNoteOn on : events.getNotesOn())
                if (track.getChannelNumber() != 9 || !project.getDrum(on.getValue()).getMute())
                    notes.add("on " + track.getChannelNumber() + " " + on.getValue());
        }
        return notes;
    }

    /**
     * Records what the view model sends to the synth (note messages, all-notes-off) and the clock
     * events it plays ({index, nanoTime}), forwarding every call to MainActivity's own listeners.
     */
    static final class Tap {
        /**
         * Holds note strings, "allNotesOff" and {clock index, nanoTime} arrays, in arrival order.
         */
        private final List<Object> events = new ArrayList<>();

        static Tap install(MainActivity activity) {
            Tap tap = new Tap();
            MainActivityViewModel viewModel = activity.viewModel;
            // The proxy wraps the activity's private viewModelListener, so the activity still
            // receives every call.
            viewModel.setOnSomethingListener(wrap(activity, "viewModelListener", MainActivityViewModel.OnSomethingListener.class, (name, args) -> {
                if (name.equals("onAllNotesOff")) tap.add("allNotesOff");
                if (name.equals("onSend")) {
                    byte[] data = (byte[]) args[0];
                    // The high nibble is the message type and the low nibble the channel; a
                    // note-on with velocity 0 is recorded as off. For example, 0x93 60 100 gives
                    // "on 3 60", and 0x90 60 0 gives "off 0 60".
                    int offset = (int) args[1], status = data[offset] & 0xF0;
                    if (status == 0x80 || status == 0x90)
                        tap.add((status == 0x90 && data[offset + 2] != 0 ? "on " : "off ") + (data[offset] & 0x0F) + " " + data[offset + 1]);
                }
            }));
            viewModel.setMidiClockServiceListenerForward(wrap(activity, "midiClockListener", MainActivityViewModel.OnMidiClockListener.class, (name, args) -> {
                // Only clock calls with a calculator are recorded, with its sequence clock index
                // and the current nanoTime.
                if (name.equals("onClock") && args[0] != null)
                    tap.add(new Object[] {((MidiClockCalculator) args[0]).getSequenceClockEventsIndex(), System.nanoTime()});
            }));
            return tap;
        }

        private static <T> T wrap(MainActivity activity, String field, Class<T> type, java.util.function.BiConsumer<String, Object[]> spy) {
            // Reads the private field by reflection and builds a dynamic proxy of the interface
            // type. Each call goes first to the spy, then on to the original target, whose return
            // value is passed back. Reflection failures surface as AssertionError.
            try {
                Field f = MainActivity.class.getDeclaredField(field);
                f.setAccessible(true);
                Object target = f.get(activity);
                return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                    spy.accept(method.getName(), args);
                    return method.invoke(target, args);
                }));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Every access is synchronized so that listener calls adding events and test reads of the
         * list do not interleave.
         */
        synchronized void add(Object event) { events.add(event); }
        synchronized void clear() { events.clear(); }
        synchronized int count(Object event) { return java.util.Collections.frequency(events, event); }
        /**
         * Returns a copy, so callers can iterate while new events are added.
         */
        synchronized List<Object> events() { return new ArrayList<>(events); }
        synchronized List<Object[]> clocks() {
            List<Object[]> clocks = new ArrayList<>();
            // Only clock entries, in arrival order.
            for (Object event : events) if (event instanceof Object[]) clocks.add((Object[]) event);
            return clocks;
        }
    }
}
