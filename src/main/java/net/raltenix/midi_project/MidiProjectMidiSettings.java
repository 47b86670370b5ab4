/*
 * Keeps a project's MIDI input pitch value and two flags for listening to and sending MIDI clock,
 * all set to zero or false at construction.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectMidiSettings implements Serializable {
    private int midiInputsPitch;
    private boolean listenMidiClock;
    private boolean sendMidiClock;

    MidiProjectMidiSettings() {
        this.midiInputsPitch = 0;
        this.listenMidiClock = false;
        this.sendMidiClock = false;
    }

    /**
     * The pitch accessors are package-private, unlike the clock flags, and the setter stores any
     * int without a check.
     */
    int getMidiInputsPitch() {
        return this.midiInputsPitch;
    }

    void setMidiInputsPitch(int pitch) {
        this.midiInputsPitch = pitch;
    }

    public boolean getListenMidiClock() {
        return this.listenMidiClock;
    }

    public void setListenMidiClock(boolean listenMidiClock) {
        this.listenMidiClock = listenMidiClock;
    }

    public boolean getSendMidiClock() {
        return this.sendMidiClock;
    }

    public void setSendMidiClock(boolean sendMidiClock) {
        this.sendMidiClock = sendMidiClock;
    }
}
