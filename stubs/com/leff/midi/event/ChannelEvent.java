/*
 * Replacement for com.leff.midi (android-midi-lib), which no package registry serves: only what
 * the app calls. A channel voice message; aftertouch messages are parsed as this class itself.
 */
package com.leff.midi.event;

public class ChannelEvent extends MidiEvent {

    private final int mChannel;

    public ChannelEvent(long tick, long delta, int channel) {
        super(tick, delta);
        mChannel = channel;
    }

    public int getChannel() {
        return mChannel;
    }
}
