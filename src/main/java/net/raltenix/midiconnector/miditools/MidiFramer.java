package net.raltenix.midiconnector.miditools;

import android.media.midi.MidiReceiver;

import java.io.IOException;

/**
 * Cuts an incoming MIDI byte stream into whole messages and sends each one on to the wrapped
 * receiver. A message may arrive split over several calls. Data bytes after a complete channel
 * message reuse the last status byte (running status); system common messages and SysEx cancel it.
 * Real-time bytes (0xF8-0xFF) are sent on at once, alone, even in the middle of a message. SysEx is
 * sent on as one message from 0xF0 to 0xF7 (or to the status byte that cuts it short). Data bytes
 * with no status to belong to are dropped.
 */
public class MidiFramer extends MidiReceiver {
    private final MidiReceiver mReceiver;
    /**
     * Starts at three bytes, the longest non-SysEx message. It only grows while a SysEx collects,
     * doubling each time it is full (3, then 6, then 12).
     */
    private byte[] mBuffer = new byte[3];
    private int mCount;
    /**
     * Zero means there is no running status. Every status byte is at least 0x80, so zero can never
     * be a real one.
     */
    private byte mRunningStatus;
    /**
     * The number of data bytes the status at mBuffer[0] takes. It is not used while a SysEx is
     * open.
     */
    private int mNeeded;
    private boolean mInSysEx;
    /**
     * The timestamp of the call that brought the status byte. A message split over several calls
     * goes out with its first timestamp.
     */
    private long mTimestamp;

    public MidiFramer(MidiReceiver receiver) {
        mReceiver = receiver;
    }

    /** Number of data bytes that follow a status byte, for every status but SysEx. */
    private static int dataLength(int status) {
        // Channel statuses run from 0x80 to 0xEF. Program change (0xCn) and channel pressure
        // (0xDn) take one data byte; all the others take two. For example, 0x93 gives 2 and 0xC5
        // gives 1.
        if (status < 0xF0) {
            int type = status & 0xF0;
            return (type == 0xC0 || type == 0xD0) ? 1 : 2;
        }
        // 0xF1 and 0xF3 take one byte and 0xF2 takes two. 0xF4 to 0xF6 take none, so they go out
        // alone at once. 0xF0 and 0xF7 are handled by the caller before this runs.
        switch (status) {
            case 0xF1:
            case 0xF3:
                return 1;
            case 0xF2:
                return 2;
            default:
                return 0;
        }
    }

    @Override
    public void onSend(byte[] data, int offset, int count, long timestamp) throws IOException {
        for (int i = offset; i < offset + count; i++) {
            // Masks the signed byte to 0..255 so the range checks below work.
            int b = data[i] & 0xFF;
            if (b >= 0xF8) {
                // Sent straight from the caller's array, with mBuffer untouched. A message that is
                // partly collected carries on after the real-time byte.
                mReceiver.send(data, i, 1, timestamp);
            } else if (b >= 0x80) {
                // Any status byte that is not real-time ends an open SysEx.
                if (mInSysEx) {
                    if (b == 0xF7) {
                        append(b);
                        flushMessage();
                        continue;
                    }
                    // The cut-short SysEx goes out without an 0xF7. The new status byte then
                    // starts a message of its own below.
                    flushMessage();
                }
                // A new status byte drops any channel message that is not yet complete.
                mCount = 0;
                mTimestamp = timestamp;
                append(b);
                if (b == 0xF0) {
                    mInSysEx = true;
                    mRunningStatus = 0;
                } else if (b == 0xF7) {
                    // an end of SysEx with no SysEx open
                    mCount = 0;
                    mRunningStatus = 0;
                } else {
                    // Only channel statuses become the running status. System common bytes
                    // (0xF1-0xF6) clear it.
                    mRunningStatus = b < 0xF0 ? (byte) b : 0;
                    mNeeded = dataLength(b);
                    if (mNeeded == 0) {
                        flushMessage();
                    }
                }
            } else if (mInSysEx) {
                append(b);
            } else if (mCount > 0) {
                append(b);
                // mCount includes the status byte. For 0x90 0x3C 0x64 the flush comes at 3, which
                // is 2 + 1.
                if (mCount == mNeeded + 1) {
                    flushMessage();
                }
            } else if (mRunningStatus != 0) {
                // The running status is written back into the buffer, so the receiver always gets
                // whole messages. For example, 90 3C 64 3E 64 is sent as 90 3C 64, then 90 3E 64.
                mTimestamp = timestamp;
                append(mRunningStatus & 0xFF);
                append(b);
                mNeeded = dataLength(mRunningStatus & 0xFF);
                if (mCount == mNeeded + 1) {
                    flushMessage();
                }
            }
        }
    }

    private void append(int b) {
        // Only a SysEx can reach this point, because every other message fits in three bytes.
        if (mCount == mBuffer.length) {
            byte[] bigger = new byte[mBuffer.length * 2];
            System.arraycopy(mBuffer, 0, bigger, 0, mCount);
            mBuffer = bigger;
        }
        mBuffer[mCount++] = (byte) b;
    }

    private void flushMessage() throws IOException {
        // mBuffer is reused for the next message, so a receiver that keeps the array must copy the
        // bytes out of it.
        mReceiver.send(mBuffer, 0, mCount, mTimestamp);
        mCount = 0;
        // Clearing the flag here also closes a SysEx that ended on 0xF7 or was cut short.
        mInSysEx = false;
    }
}
