package net.raltenix.midi_counter;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds one counter and one pending note-on queue for each of the 128 note values.
 */
public class MidiCounterChannel implements Serializable {

    private int[] noteCounters;
    private ArrayList<ArrayList<MidiCounterNoteOn>> notesValuesNotesOn;

    MidiCounterChannel(){
        noteCounters = new int[128];
        notesValuesNotesOn = new ArrayList<>();

        for(int i = 0; i < MidiCounter.NUMBER_OF_NOTES; i++) {
            notesValuesNotesOn.add(new ArrayList<MidiCounterNoteOn>());
        }
    }

    public int getNoteCounter(int noteValue) {
        if(noteValue < 0 || noteValue >= noteCounters.length) return 0;
        return noteCounters[noteValue];
    }

    /**
     * Throws on a note value outside 0..127, unlike getNoteCounter which returns 0.
     */
    public void noteOn(int noteValue, int velocity, int tick) {
        noteCounters[noteValue]++;
        notesValuesNotesOn.get(noteValue).add(new MidiCounterNoteOn(noteValue, velocity, tick));
    }

    /**
     * The counter is clamped at zero and the oldest note-on is dropped, so an unmatched note-off
     * leaves the channel unchanged.
     */
    public void noteOff(int noteValue) {
        noteCounters[noteValue] -= 1;
        if(noteCounters[noteValue] < 0) {
            noteCounters[noteValue] = 0;
        }
        if(notesValuesNotesOn.get(noteValue).size() > 0) {
            notesValuesNotesOn.get(noteValue).remove(0);
        }
    }

    public int getNoteValueNoteOnCount(int noteValue) {
        return notesValuesNotesOn.get(noteValue).size();
    }

    /**
     * idx is ignored; this always returns the oldest queued note-on, or null when the queue is
     * empty or the note is out of range.
     */
    public MidiCounterNoteOn getNoteOn(int noteValue, int idx) {
        if(noteValue >= 0 && noteValue < notesValuesNotesOn.size() && notesValuesNotesOn.get(noteValue).size() > 0) {
            return notesValuesNotesOn.get(noteValue).get(0);
        }
        return null;
    }
}
