package net.raltenix.midi_project;

import java.io.Serializable;

/**
 * A note off event of a pattern tick: the note value it ends.
 */
public class MidiProjectNoteOff implements Serializable {
    /**
     * Serialized field; changing its name or type affects stored instances.
     */
    private int value;

    public MidiProjectNoteOff(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
