/*
 * Keeps, for one channel, a counter per note value and a first-in, first-out queue of note-on
 * records per note value. noteOn increments the counter and appends a record; noteOff decrements
 * the counter and takes the oldest record, so both stay in step.
 */
package net.raltenix.midi_record_counter;

import java.io.Serializable;
import java.util.ArrayList;

public class MidiRecordCounterChannel implements Serializable {

    private int[] noteCounters;
    private ArrayList<ArrayList<MidiRecordCounterNoteOn>> notesValuesNotesOn;

    MidiRecordCounterChannel(){
        // Sized 128, the same as NUMBER_OF_NOTES, which sizes the queue list below.
        noteCounters = new int[128];
        notesValuesNotesOn = new ArrayList<>();

        for(int i = 0; i < MidiRecordCounter.NUMBER_OF_NOTES; i++) {
            notesValuesNotesOn.add(new ArrayList<MidiRecordCounterNoteOn>());
        }
    }

    public int getNoteCounter(int noteValue) {
        if(noteValue < 0 || noteValue >= noteCounters.length) return 0;
        return noteCounters[noteValue];
    }

    /**
     * The note value is not checked: a value outside 0..127 throws ArrayIndexOutOfBoundsException.
     * Two note-ons of 60 at ticks 0 and 48 give a count of 2; a later noteOff(60) returns the
     * tick-0 record and leaves a count of 1.
     */
    public void noteOn(int noteValue, int velocity, int tick) {
        noteCounters[noteValue]++;
        notesValuesNotesOn.get(noteValue).add(new MidiRecordCounterNoteOn(noteValue, velocity, tick));
    }

    /**
     * The counter is clamped at zero and the oldest note-on is dropped, so an unmatched note-off
     * leaves the channel unchanged and returns null; otherwise the dropped note-on is returned.
     */
    public MidiRecordCounterNoteOn noteOff(int noteValue) {
        noteCounters[noteValue] -= 1;
        if(noteCounters[noteValue] < 0) {
            noteCounters[noteValue] = 0;
        }
        if(notesValuesNotesOn.get(noteValue).size() > 0) {
            return notesValuesNotesOn.get(noteValue).remove(0);
        }
        return null;
    }

    /**
     * Counts the open note-on records for the note; a note value outside 0..127 throws.
     */
    public int getNoteValueNoteOnCount(int noteValue) {
        return notesValuesNotesOn.get(noteValue).size();
    }

    /**
     * Returns the oldest open record without removing it, or null for an out-of-range note value
     * or an empty queue.
     */
    public MidiRecordCounterNoteOn getNoteOn(int noteValue, int idx) {
        if(noteValue >= 0 && noteValue < notesValuesNotesOn.size() && notesValuesNotesOn.get(noteValue).size() > 0) {
            return notesValuesNotesOn.get(noteValue).get(0);
        }
        return null;
    }
}
