/*
 * Replacement for com.leff.midi (android-midi-lib), which no package registry serves: only what
 * the app calls. A pitch bend (status 0xE0): low 7 bits first, then high 7 bits.
 */
package com.leff.midi.event;

public class PitchBend extends ChannelEvent {

    private final int mLeastSignificantBits;
    private final int mMostSignificantBits;

    public PitchBend(long tick, long delta, int channel, int leastSignificantBits, int mostSignificantBits) {
        super(tick, delta, channel);
        mLeastSignificantBits = leastSignificantBits;
        mMostSignificantBits = mostSignificantBits;
    }

    public int getLeastSignificantBits() {
        return mLeastSignificantBits;
    }

    public int getMostSignificantBits() {
        return mMostSignificantBits;
    }

    /**
     * The 14-bit bend, 0 to 16383, 8192 being no bend.
     */
    public int getBendAmount() {
        return (mMostSignificantBits << 7) | mLeastSignificantBits;
    }
}
