package net.raltenix.soundfont_drum_machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import net.raltenix.android_midi_clock_service.AndroidMidiClockService;
import net.raltenix.midi_clock_service.MidiClockCalculator;
import net.raltenix.midi_project.MidiProject;
import net.raltenix.midi_project.MidiProjectNoteOn;
import net.raltenix.midi_project.MidiProjectSequence;
import net.raltenix.midi_project.MidiProjectTick;
import net.raltenix.midi_project.MidiProjectTrack;
import net.raltenix.midi_project.MidiProjectTrackPatternLink;
import net.raltenix.soundfont_drum_machine.model.MainActivityViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 9, jobs 1, 2, 3 and 15: play and stop, the sequencer, the sequences, MIDI record. */
@RunWith(RobolectricTestRunner.class)
public class PlayingJobsTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void toolbarAndNotificationPlayThePatternAtProjectBpmAndStopSendsAllNotesOff() {
        MainActivity activity = host.start();
        MidiProject project = activity.midiProject;
        Tap tap = Tap.install(activity);
        AndroidMidiClockService clock = activity.viewModel.midiClockServiceLiveData().getValue();

        // a muted track (channel 1 plays in the first sequence) and a muted drum of the drum track
        MidiProjectSequence sequence = project.getSequence(0);
        project.setTrackMute(2, true);
        int mutedDrum = firstNoteOn(project, sequence, 0);
        project.getDrum(mutedDrum).setMute(true);

        activity.toolbar.findViewById(R.id.toolbarStartImageButton).performClick();
        host.idle(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, activity.toolbar.findViewById(R.id.toolbarStopImageButton).getVisibility());
        activity.toolbar.findViewById(R.id.toolbarStopImageButton).performClick();
        host.idle(Duration.ofMillis(100));
        assertFalse(clock.isRunning());

        // the clock runs at the project's BPM: 24 clocks a beat
        assertEquals(project.getBpm(), clock.getBpm(), 0f);
        List<Object[]> clocks = tap.clocks();
        assertTrue(clocks.size() > 10);
        Object[] first = clocks.get(1), last = clocks.get(clocks.size() - 1);
        double seconds = ((long) last[1] - (long) first[1]) / 1e9;
        double perSecond = ((int) last[0] - (int) first[0]) / seconds;
        assertEquals(24 * project.getBpm() / 60, perSecond, 24 * project.getBpm() / 60 * 0.3);

        // each clock sends its tick's notes track by track, note-offs before note-ons,
        // without the muted track's and the muted drum's note-ons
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
        assertTrue(checked > 10 && notes > 0);
        assertEquals("allNotesOff", tap.events().get(tap.events().size() - 1));

        // the notification's Play and Stop reach the same clock
        tap.clear();
        activity.sendBroadcast(new Intent("notification_action").putExtra("notification_broadcast_action_id", 1));
        host.idle(Duration.ofMillis(300));
        assertTrue(clock.isRunning());
        assertTrue(tap.clocks().size() > 0);
        activity.sendBroadcast(new Intent("notification_action").putExtra("notification_broadcast_action_id", 0));
        host.idle(Duration.ofMillis(100));
        assertFalse(clock.isRunning());
        assertTrue(tap.events().contains("allNotesOff"));
    }

    static int firstNoteOn(MidiProject project, MidiProjectSequence sequence, int linkIndex) {
        MidiProjectTrackPatternLink link = sequence.getTrackPatternLink(linkIndex);
        for (int tick = 0; tick < sequence.getLengthInTick(); tick++) {
            MidiProjectTick events = project.getPatternById(link.getPatternId()).getTick(tick);
            if (events != null && events.getNotesOnCount() > 0) return events.getNoteOn(0).getValue();
        }
        throw new AssertionError("no note in pattern");
    }

    /** The notes one tick of a sequence sends: per track, its note-offs, then its playing note-ons. */
    static List<String> expectedNotes(MidiProject project, MidiProjectSequence sequence, int tick) {
        List<String> notes = new ArrayList<>();
        for (MidiProjectTrackPatternLink link : sequence.getTrackPatternLinks()) {
            MidiProjectTrack track = project.getTrackById(link.getTrackId());
            MidiProjectTick events = project.getPatternById(link.getPatternId()).getTick(tick);
            if (track == null || events == null) continue;
            for (int i = 0; i < events.getNotesOffCount(); i++)
                notes.add("off " + track.getChannelNumber() + " " + events.getNoteOff(i).getValue());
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
        private final List<Object> events = new ArrayList<>();

        static Tap install(MainActivity activity) {
            Tap tap = new Tap();
            MainActivityViewModel viewModel = activity.viewModel;
            viewModel.setOnSomethingListener(wrap(activity, "viewModelListener", MainActivityViewModel.OnSomethingListener.class, (name, args) -> {
                if (name.equals("onAllNotesOff")) tap.add("allNotesOff");
                if (name.equals("onSend")) {
                    byte[] data = (byte[]) args[0];
                    int offset = (int) args[1], status = data[offset] & 0xF0;
                    if (status == 0x80 || status == 0x90)
                        tap.add((status == 0x90 && data[offset + 2] != 0 ? "on " : "off ") + (data[offset] & 0x0F) + " " + data[offset + 1]);
                }
            }));
            viewModel.setMidiClockServiceListenerForward(wrap(activity, "midiClockListener", MainActivityViewModel.OnMidiClockListener.class, (name, args) -> {
                if (name.equals("onClock") && args[0] != null)
                    tap.add(new Object[] {((MidiClockCalculator) args[0]).getSequenceClockEventsIndex(), System.nanoTime()});
            }));
            return tap;
        }

        private static <T> T wrap(MainActivity activity, String field, Class<T> type, java.util.function.BiConsumer<String, Object[]> spy) {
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

        synchronized void add(Object event) { events.add(event); }
        synchronized void clear() { events.clear(); }
        synchronized List<Object> events() { return new ArrayList<>(events); }
        synchronized List<Object[]> clocks() {
            List<Object[]> clocks = new ArrayList<>();
            for (Object event : events) if (event instanceof Object[]) clocks.add((Object[]) event);
            return clocks;
        }
    }
}
