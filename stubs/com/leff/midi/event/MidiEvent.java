/*
 * Replacement for com.leff.midi (android-midi-lib), which no package registry serves: only what
 * the app calls. A MIDI event at a tick, and the parser of one live MIDI message.
 */
package com.leff.midi.event;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class MidiEvent {

    private final long mTick;
    private final long mDelta;

    public MidiEvent(long tick, long delta) {
        mTick = tick;
        mDelta = delta;
    }

    public long getTick() {
        return mTick;
    }

    public long getDelta() {
        return mDelta;
    }

    /**
     * Parses one message starting at its status byte. Stateless (no running status): a data byte
     * in the status position, or 0xFF, gives a plain MidiEvent. Status 0xA0 and 0xD0 (aftertouch)
     * give a plain ChannelEvent, 0xF0 a SystemExclusiveEvent (read up to 0xF7 or the end), 0xF1
     * to 0xFE an ExpandedEvent. A data byte missing at the end of the stream reads as 0 (a note
     * off may come without its velocity); EOFException when there is no status byte at all.
     */
    public static MidiEvent parseEvent(long tick, int delta, InputStream in) throws IOException {
        int status = in.read();
        if (status < 0) {
            throw new EOFException("end of stream before a MIDI status byte");
        }
        // Unlike android-midi-lib, which reads 0xFF as the start of a meta event, this stub
        // returns a plain MidiEvent and reads no further bytes.
        if (status < 0x80 || status == 0xFF) {
            return new MidiEvent(tick, delta);
        }
        if (status == 0xF0) {
            int b;
            do {
                b = in.read();
            } while (b >= 0 && b != 0xF7);
            return new SystemExclusiveEvent(tick, delta);
        }
        if (status > 0xF0) {
            // Data bytes: 0xF1 and 0xF3 carry one, 0xF2 (song position) two, the others none.
            int value1 = 0;
            int value2 = 0;
            if (status == 0xF1 || status == 0xF2 || status == 0xF3) {
                value1 = readDataByte(in);
            }
            if (status == 0xF2) {
                value2 = readDataByte(in);
            }
            return new ExpandedEvent(tick, delta, status, status & 0x0F, value1, value2);
        }
        int channel = status & 0x0F;
        int value1 = readDataByte(in);
        switch (status & 0xF0) {
            case 0xC0:
                return new ProgramChange(tick, delta, channel, value1);
            case 0xD0:
                return new ChannelEvent(tick, delta, channel);
        }
        int value2 = readDataByte(in);
        switch (status & 0xF0) {
            case 0x80:
                return new NoteOff(tick, delta, channel, value1, value2);
            case 0x90:
                return new NoteOn(tick, delta, channel, value1, value2);
            case 0xB0:
                return new Controller(tick, delta, channel, value1, value2);
            case 0xE0:
                return new PitchBend(tick, delta, channel, value1, value2);
            default:
                return new ChannelEvent(tick, delta, channel);
        }
    }

    private static int readDataByte(InputStream in) throws IOException {
        int b = in.read();
        return b < 0 ? 0 : b;
    }
}
