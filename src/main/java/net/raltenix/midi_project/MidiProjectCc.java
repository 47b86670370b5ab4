package net.raltenix.midi_project;

import java.io.Serializable;

/**
 * A control change event of a pattern tick: the controller type and the value it sets.
 */
public class MidiProjectCc implements Serializable {
    /**
     * These fields form the serialized state; renaming or retyping them changes what deserializes.
     */
    private int type;
    private int value;

    public MidiProjectCc(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return this.type;
    }
}
