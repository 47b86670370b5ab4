/*
 * Replacement for com.leff.midi (android-midi-lib), which no package registry serves: only what
 * the app calls. A note off (status 0x80).
 */
package com.leff.midi.event;

public class NoteOff extends ChannelEvent {

    private final int mNoteValue;
    private final int mVelocity;

    public NoteOff(long tick, long delta, int channel, int noteValue, int velocity) {
        super(tick, delta, channel);
        mNoteValue = noteValue;
        mVelocity = velocity;
    }

    public int getNoteValue() {
        return mNoteValue;
    }

    public int getVelocity() {
        return mVelocity;
    }
}
