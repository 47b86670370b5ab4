/*
 * Replacement for com.leff.midi (android-midi-lib), which no package registry serves: only what
 * the app calls. A system common or real-time message, status 0xF1 to 0xFE: id is the status
 * byte, channel its low nibble, value1 and value2 its data bytes (0 where it has none).
 */
package com.leff.midi.event;

public class ExpandedEvent extends MidiEvent {

    private final int mId;
    private final int mChannel;
    private final int mValue1;
    private final int mValue2;

    public ExpandedEvent(long tick, long delta, int id, int channel, int value1, int value2) {
        super(tick, delta);
        mId = id;
        mChannel = channel;
        mValue1 = value1;
        mValue2 = value2;
    }

    public int getId() {
        return mId;
    }

    public int getChannel() {
        return mChannel;
    }

    public int getValue1() {
        return mValue1;
    }

    public int getValue2() {
        return mValue2;
    }
}
