/*
 * Checks that MidiRecordCounter pairs each note-off with the oldest pending note-on of the same
 * channel and note. It also checks that allNotesOff discards every pending note-on.
 */
package net.raltenix.midi_record_counter;

import static org.junit.Assert.*;

import org.junit.Test;

public class MidiRecordCounterTest {

    @Test
    public void noteOffPairsWithTheOldestNoteOnOfItsChannelAndNote() {
        MidiRecordCounter counter = new MidiRecordCounter();
        counter.noteOn(0, 36, 100, 5);
        counter.noteOn(0, 36, 50, 9);
        counter.noteOn(1, 36, 70, 7);
        // The tick-5 note-on was pending first, so it pairs first; the next call gives the later
        // one with velocity 50, then null once none remain.
        assertEquals(5, counter.noteOff(0, 36).getTick());
        assertEquals(50, counter.noteOff(0, 36).getVelocity());
        assertNull(counter.noteOff(0, 36));
        assertEquals(0, counter.getChannel(0).getNoteCounter(36));
        assertEquals(7, counter.noteOff(1, 36).getTick());
        // Channel 128 gives null rather than throwing.
        assertNull(counter.noteOff(128, 36));
    }

    @Test
    public void allNotesOffDropsPendingNoteOns() {
        MidiRecordCounter counter = new MidiRecordCounter();
        counter.noteOn(3, 60, 100, 1);
        counter.allNotesOff();
        assertNull(counter.noteOff(3, 60));
        assertEquals(0, counter.getChannel(3).getNoteCounter(60));
    }
}
