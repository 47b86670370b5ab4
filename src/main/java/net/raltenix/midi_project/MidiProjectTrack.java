/*
 * Holds one track's settings: its ID, label, MIDI output channel, record and mute flags, MIDI
 * input channel, default velocity and the auto-fill-from-chords mode. Several setters ignore or
 * clamp out-of-range values instead of throwing.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectTrack implements Serializable {
    private int id;
    private String label;
    private int channelNumber;
    private boolean record = false;
    private boolean mute = false;
    /**
     * Defaults to -1, and its setter stores any value without checks.
     */
    private int midiInputChannelNumber = -1;
    private int defaultVelocity = 100;

    /**
     * Values for autoFillFromChordsType; the field starts at 0, the NONE value.
     */
    public static final int AUTO_FILL_FROM_CHORDS_TYPE_NONE = 0;
    public static final int AUTO_FILL_FROM_CHORDS_TYPE_CHORDS = 1;
    public static final int AUTO_FILL_FROM_CHORDS_TYPE_BASS = 2;

    private int autoFillFromChordsType = 0;

    MidiProjectTrack(int id, String label, int channelNumber) {
        this.id = id;
        this.label = label;
        this.channelNumber = channelNumber;
    }

    public int getId() { return this.id; }

    /**
     * IDs of zero or below are ignored.
     */
    public void setId(int id) {
        if (id > 0) {
            this.id = id;
        }
    }

    public String getLabel() { return this.label; }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getChannelNumber() {
        return this.channelNumber;
    }

    public void setChannelNumber(int channelNumber) {
        // Negative channels are clamped to 0, and no upper limit is applied.
        if (channelNumber < 0) {
            this.channelNumber = 0;
        } else {
            this.channelNumber = channelNumber;
        }
    }

    public boolean getRecord() {
        return this.record;
    }

    void setRecord(boolean record) {
        this.record = record;
    }

    public boolean getMute() {
        return this.mute;
    }

    void setMute(boolean mute) {
        this.mute = mute;
    }

    public int getMidiInputChannelNumber() {
        return this.midiInputChannelNumber;
    }

    void setMidiInputChannelNumber(int midiInputChannelNumber) {
        this.midiInputChannelNumber = midiInputChannelNumber;
    }

    public int getDefaultVelocity() {
        return this.defaultVelocity; }

    public void setDefaultVelocity(int defaultVelocity) {
        // Zero or negative velocities are ignored and the previous value stays; no upper limit is
        // applied.
        if (defaultVelocity > 0) {
            this.defaultVelocity = defaultVelocity;
        }
    }

    public int getAutoFillFromChordsType() {
        return this.autoFillFromChordsType;
    }

    /**
     * Stores any integer, including values that match none of the AUTO_FILL constants.
     */
    public void setAutoFillFromChordsType(int autoFillFromChordsType) {
        this.autoFillFromChordsType = autoFillFromChordsType;
    }
}
