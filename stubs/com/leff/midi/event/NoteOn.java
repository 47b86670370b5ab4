/*
 * Replacement for com.leff.midi (android-midi-lib), which no package registry serves: only what
 * the app calls. A note on (status 0x90).
 */
package com.leff.midi.event;

public class NoteOn extends ChannelEvent {

    private final int mNoteValue;
    private final int mVelocity;

    public NoteOn(long tick, long delta, int channel, int noteValue, int velocity) {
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
