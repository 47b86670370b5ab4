/*
 * Pairs a track ID with the ID of the pattern that track uses within a sequence.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

/**
 *
 * Easy way to identify a track pattern link
 */
public class MidiProjectTrackPatternLink implements Serializable {
    private int trackId;
    private int patternId;

    MidiProjectTrackPatternLink(int trackId, int patternId) {
        this.trackId = trackId;
        this.patternId = patternId;
    }

    public int getTrackId() {
        return this.trackId;
    }
    /**
     * Values of zero or below are ignored, keeping the previous track ID.
     */
    public void setTrackId(int trackId) {
        if (trackId > 0) {
            this.trackId = trackId;
        }
    }

    public int getPatternId() {
        return this.patternId;
    }
    /**
     * Same rule: non-positive pattern IDs are ignored.
     */
    public void setPatternId(int patternId) {
        if (patternId > 0) {
            this.patternId = patternId;
        }
    }
}
