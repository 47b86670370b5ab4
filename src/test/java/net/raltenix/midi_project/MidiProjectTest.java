/*
 * Checks how MidiProject keeps sequences, tracks and patterns. Adding a track creates its pattern
 * in every sequence, and note-offs land after the note-on and within the pattern. Duplicating a
 * sequence copies its patterns deeply, and Gson serialization keeps notes and sound font paths.
 * Patterns are addressed as getPattern(sequence, track).
 */
package net.raltenix.midi_project;

import static org.junit.Assert.*;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MidiProjectTest {

    @Test
    public void newTrackGetsAPatternInEverySequence() {
        MidiProject project = new MidiProject();
        project.addSequence("B", 96, 90, 3, 4, 2, 16, 1);
        project.addTrack(1, "Bass");
        // A new project has one track, so one added track makes two.
        assertEquals(2, project.getTrackCount());
        MidiProjectPattern pattern = project.getPattern(1, 1);
        assertNotNull(pattern);
        // Pattern length is resolution × beats × bars / beat unit: 96 × 3 × 2 / 4 = 144 ticks.
        assertEquals(96 * 3 * 2 / 4, pattern.getLengthInTick());
        // Each sequence gets its own pattern object for the new track.
        assertNotSame(pattern, project.getPattern(0, 1));
    }

    @Test
    public void noteOffIsPlacedAfterTheNoteOnAndInsideThePattern() {
        MidiProjectPattern pattern = new MidiProject().getPattern(0, 0);
        int last = pattern.getTickCount() - 1;
        pattern.addNote(4, 36, 90, 10);
        // The off tick 5 equals the note-on tick, so the note-off is moved to tick 6, the tick
        // after it.
        pattern.addNote(5, 38, 80, 5);
        // An off tick past the end is kept at the pattern's last tick.
        pattern.addNote(last, 42, 70, last + 50);
        assertEquals(90, pattern.getTick(4).getNoteOnEventByNoteValue(36).getVelocity());
        assertEquals(36, pattern.getTick(10).getNoteOff(0).getValue());
        assertEquals(38, pattern.getTick(6).getNoteOff(0).getValue());
        assertEquals(42, pattern.getTick(last).getNoteOff(0).getValue());
    }

    @Test
    public void projectNoteKeepsItsVelocity() {
        MidiProject project = new MidiProject();
        project.addNote(0, 36, 10, 12);
        assertEquals(10, project.getPattern(0, 0).getTick(0).getNoteOn(0).getVelocity());
        // Counts are indexed by note value, so note 36 shows one note-on.
        assertEquals(1, project.getPattern(0, 0).getNotesOnCounts()[36]);
    }

    @Test
    public void duplicatedSequenceOwnsCopiesOfThePatterns() {
        MidiProject project = new MidiProject();
        project.getPattern(0, 0).addNote(0, 36, 90, 12);
        project.duplicateSequence(0, 1, "Copy", null, 1);
        MidiProjectPattern original = project.getPattern(0, 0);
        MidiProjectPattern copy = project.getPattern(1, 0);
        // The copy gets its own id.
        assertNotEquals(original.getId(), copy.getId());
        assertEquals(90, copy.getTick(0).getNoteOn(0).getVelocity());
        copy.getTick(0).getNoteOn(0).setVelocity(20);
        copy.addNote(24, 38, 64, 30);
        // Changes to the copy leave the original at velocity 90 with one note, so ticks and events
        // are copied, not shared.
        assertEquals(90, original.getTick(0).getNoteOn(0).getVelocity());
        assertEquals(1, original.getNotesOnCount());
    }

    @Test
    public void projectFileKeepsNotesAndSoundFontsThroughJson() {
        MidiProject project = new MidiProject();
        project.getPattern(0, 0).addNote(3, 40, 77, 9);
        project.addSoundfontPath("/sf/kit.sf2");
        String json = new Gson().toJson(project);
        // A note-on event serializes to just its value and velocity fields.
        assertTrue(json.contains("{\"value\":40,\"velocity\":77}"));
        MidiProject loaded = new Gson().fromJson(json, MidiProject.class);
        assertEquals(77, loaded.getPattern(0, 0).getTick(3).getNoteOn(0).getVelocity());
        assertEquals(40, loaded.getPattern(0, 0).getTick(9).getNoteOff(0).getValue());
        assertEquals(1, loaded.getSoundfontIndex("/sf/kit.sf2"));
    }
}
