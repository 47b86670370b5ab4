/*
 * Stores the MIDI events that fall on one tick: note-on events, note-off events and controller
 * events, each in its own list. Notes can be cleared all at once or for one note value, and the
 * getters hand out the live lists.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;

public class MidiProjectTick implements Serializable {
    ArrayList<MidiProjectNoteOn> notesOn = new ArrayList<MidiProjectNoteOn>();
    ArrayList<MidiProjectNoteOff> notesOff = new ArrayList<MidiProjectNoteOff>();
    private ArrayList<MidiProjectCc> ccs = new ArrayList<MidiProjectCc>();

    MidiProjectTick() {

    }

    /**
     * Assigns new lists rather than emptying the old ones, so lists returned earlier by getNotesOn
     * or getNotesOff keep their events.
     */
    public void clearNotes() {
        this.notesOn = new ArrayList<MidiProjectNoteOn>();
        this.notesOff = new ArrayList<MidiProjectNoteOff>();
    }

    public void clearNote(int noteValue) {
        // Each pass removes the first matching event and stops, since removal shifts later
        // indexes; the outer loop repeats until hasNoteOnEvent finds no match, so every note-on
        // with that value is removed.
        while (hasNoteOnEvent(noteValue)) {
            boolean isFound = false;
            for (int i = 0; i < this.notesOn.size() && !isFound; i++) {
                if (this.notesOn.get(i).getValue() == noteValue) {
                    isFound = true;
                    this.notesOn.remove(i);
                }
            }
        }
        // Same approach for note-off events, so both kinds for the note value are gone when this
        // returns.
        while (hasNoteOffEvent(noteValue)) {
            boolean isFound = false;
            for (int i = 0; i < this.notesOff.size() && !isFound; i++) {
                if (this.notesOff.get(i).getValue() == noteValue) {
                    isFound = true;
                    this.notesOff.remove(i);
                }
            }
        }
    }

    public int getNotesOnCount() {
        return this.notesOn.size();
    }

    public ArrayList<MidiProjectNoteOn> getNotesOn() { return this.notesOn; }

    public MidiProjectNoteOn getNoteOn(int position) {
        if (position >=0 && position < this.notesOn.size()) {
            return this.notesOn.get(position);
        }
        return null;
    }

    /**
     * Returns the first note-on with that value, or null.
     */
    public MidiProjectNoteOn getNoteOnEventByNoteValue(int noteValue) {
        for (MidiProjectNoteOn noteOn : this.notesOn) {
            if (noteOn.getValue() == noteValue) {
                return noteOn;
            }
        }
        return null;
    }

    public boolean hasNoteOnEvent(int noteValue) {
        for (int i = 0; i < this.notesOn.size(); i++) {
            if (this.notesOn.get(i).getValue() == noteValue) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends even when a note-on with the same value is already present; clearNote removes all of
     * them.
     */
    public void addNoteOn(int noteValue, int velocity) {
        this.notesOn.add(new MidiProjectNoteOn(noteValue, velocity));
    }

    public int getNotesOffCount() {
        return this.notesOff.size();
    }

    public ArrayList<MidiProjectNoteOff> getNotesOff() { return this.notesOff; }

    public MidiProjectNoteOff getNoteOff(int position) {
        if (position >=0 && position < this.notesOff.size()) {
            return this.notesOff.get(position);
        }
        return null;
    }

    private boolean hasNoteOffEvent(int noteValue) {
        for (int i = 0; i < this.notesOff.size(); i++) {
            if (this.notesOff.get(i).getValue() == noteValue) {
                return true;
            }
        }
        return false;
    }

    public void addNoteOff(int noteValue) {
        this.notesOff.add(new MidiProjectNoteOff(noteValue));
    }

    public ArrayList<MidiProjectCc> getCcs() { return ccs; }

    public int getCcCount() {
        return this.ccs.size();
    }

    public MidiProjectCc getCc(int position) {
        // An out-of-range position throws IndexOutOfBoundsException from ArrayList.get rather than
        // returning null as getNoteOn does.
        return this.ccs.get(position);
    }

    public void clearCcs() {
        this.ccs = new ArrayList<MidiProjectCc>();
    }

    public void clear() {
        clearNotes();
        clearCcs();
    }
}
