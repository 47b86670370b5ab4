/*
 * Replacement for com.leff.midi (android-midi-lib), which no package registry serves: only what
 * the app calls. A MIDI variable-length quantity read from a stream.
 */
package com.leff.midi.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class VariableLengthInt {

    private final int mValue;

    /**
     * Reads 7 bits per byte, most significant first, while the high bit is set (at most 4 bytes).
     * Throws EOFException when the stream ends first.
     */
    public VariableLengthInt(InputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("end of stream in a variable-length quantity");
            }
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                break;
            }
        }
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
