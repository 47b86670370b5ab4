package net.raltenix.midi_project;

import java.io.Serializable;

/**
 * A note on event of a pattern tick: the note value and its velocity.
 */
public class MidiProjectNoteOn implements Serializable {
    private int value;
    private int velocity;

    public MidiProjectNoteOn(int value, int velocity) {
        this.value = value;
        this.velocity = velocity;
    }

    public int getValue() {
        return this.value;
    }

    public int getVelocity() {
        return this.velocity;
    }

    /**
     * Velocity is the only mutable field; the note value is fixed at construction.
     */
    public void setVelocity(int velocity) {
        this.velocity = velocity;
    }
}
