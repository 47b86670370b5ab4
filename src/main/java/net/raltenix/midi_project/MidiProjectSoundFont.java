package net.raltenix.midi_project;

import java.io.Serializable;

/**
 * A sound font of the project, by the path of its file (null for the default sound font).
 */
public class MidiProjectSoundFont implements Serializable {
    private String path;

    public MidiProjectSoundFont(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Passing null switches the entry to the default sound font.
     */
    public void setPath(String path) {
        this.path = path;
    }
}
