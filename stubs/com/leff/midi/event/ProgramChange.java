/*
 * Replacement for com.leff.midi (android-midi-lib), which no package registry serves: only what
 * the app calls. A program change (status 0xC0).
 */
package com.leff.midi.event;

public class ProgramChange extends ChannelEvent {

    private final int mProgramNumber;

    public ProgramChange(long tick, long delta, int channel, int programNumber) {
        super(tick, delta, channel);
        mProgramNumber = programNumber;
    }

    public int getProgramNumber() {
        return mProgramNumber;
    }
}
