/*
 * Records one note-on as its note value, velocity and the tick passed in; it has no setters, and
 * only classes in its package can create one.
 */
package net.raltenix.midi_record_counter;

import java.io.Serializable;

public class MidiRecordCounterNoteOn implements Serializable {
    private int noteValue;
    private int velocity;
    private int tick;

    MidiRecordCounterNoteOn(int noteValue, int velocity, int tick){
        this.noteValue = noteValue;
        this.velocity = velocity;
        this.tick = tick;
    }

    public int getNoteValue(){
        return this.noteValue;
    }

    public int getVelocity(){
        return this.velocity;
    }

    public int getTick(){
        return this.tick;
    }
}
