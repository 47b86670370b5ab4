/*
 * Keeps one drum's volume as a fraction from 0 to 1 together with a mute flag, which starts false.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectDrum implements Serializable {
    private float volumePercent;
    private boolean mute;

    /**
     * The constructor stores the volume as given; only the setter clamps it.
     */
    public MidiProjectDrum(float volumePercent) {
        this.volumePercent = volumePercent;
        this.mute = false;
    }

    public float getVolumePercent() {
        return this.volumePercent;
    }

    public void setVolumePercent(float volume) {
        // Clamps into 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        if(volume > 1f) {
            volume = 1f;
        } else if(volume < 0f) {
            volume = 0f;
        }
        this.volumePercent = volume;
    }

    public boolean getMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }
}
