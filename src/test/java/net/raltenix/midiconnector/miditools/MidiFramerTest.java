/*
 * Feeds raw bytes to MidiFramer and records each framed message the receiver gets as
 * space-separated hex. It checks running status, real-time bytes, messages split across send
 * calls, SysEx, and messages cut short.
 */
package net.raltenix.midiconnector.miditools;

import static org.junit.Assert.assertEquals;

import android.media.midi.MidiReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MidiFramerTest {
    private final List<String> messages = new ArrayList<>();
    /**
     * Formats bytes offset to offset+count−1 as two-digit uppercase hex, so each list entry is
     * exactly one framed message.
     */
    private final MidiFramer framer = new MidiFramer(new MidiReceiver() {
        @Override
        public void onSend(byte[] msg, int offset, int count, long timestamp) {
            StringBuilder sb = new StringBuilder();
            for (int i = offset; i < offset + count; i++) {
                sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", msg[i] & 0xFF));
            }
            messages.add(sb.toString());
        }
    });

    private void send(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            // Ints let the tests write 0x90 without casts; values above 127 become negative bytes,
            // and the receiver masks them back with 0xFF.
            b[i] = (byte) bytes[i];
        }
        framer.send(b, 0, b.length, 0);
    }

    @Test
    public void runningStatusRepeatsTheLastChannelStatus() throws Exception {
        // 62 and 90 arrive with no status and reuse 0x90; 0xC1 takes one data byte, so 5 and 6
        // become two separate messages.
        send(0x90, 60, 100, 62, 90, 0xC1, 5, 6);
        // a system common message cancels running status: the data byte after it is dropped
        send(0xF6, 64, 0xF3, 2);
        assertEquals(List.of("90 3C 64", "90 3E 5A", "C1 05", "C1 06", "F6", "F3 02"), messages);
    }

    @Test
    public void realTimeBytesPassAtOnceInsideAMessage() throws Exception {
        // The real-time bytes 0xF8 and 0xFE come out as they arrive, ahead of the note-off they
        // interrupt, which still completes as 80 3C 00.
        send(0x80, 0xF8, 60, 0xFE, 0);
        assertEquals(List.of("F8", "FE", "80 3C 00"), messages);
    }

    @Test
    public void splitMessagesAndSysExComeOutWhole() throws Exception {
        send(0xB0);
        send(7);
        // B0 07 7F is assembled over three send calls; the SysEx from F0 to F7 comes out whole,
        // with both end bytes included.
        send(127, 0xF0, 0x7E, 0x7F);
        // 0x42 after F7 has no status to follow and yields no message.
        send(0x09, 0x01, 0xF7, 0x42);
        // a status byte cuts a message short: the unfinished one is dropped
        send(0x90, 60, 0xE0, 0, 64);
        assertEquals(List.of("B0 07 7F", "F0 7E 7F 09 01 F7", "E0 00 40"), messages);
    }
}
