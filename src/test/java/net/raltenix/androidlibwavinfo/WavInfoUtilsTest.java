/*
 * Checks the WAV helpers on byte arrays built in memory. getWavInfo must read the RIFF header, the
 * format, the LIST tags and the data chunk's size and position, and give null when there is
 * nothing to read. mixChannels must copy the header, then fold every frame's channels into one
 * sample.
 */
package net.raltenix.androidlibwavinfo;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class WavInfoUtilsTest {

    /**
     * Builds one RIFF chunk: the four ASCII id bytes, the body length as a little-endian int, then
     * the body; chunk("data", new byte[8]) is 16 bytes long.
     */
    private static byte[] chunk(String id, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(body.length).put(body);
        return b.array();
    }

    @Test
    public void headerGivesFormatListTagsAndDataPosition() throws Exception {
        // A 16-byte fmt body in field order: format 1, 2 channels, 44100 Hz, byte rate, block
        // align 4 and 24 bits per sample.
        byte[] fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 24).array();
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        list.write("INFO".getBytes(StandardCharsets.US_ASCII));
        list.write(chunk("INAM", "Groove".getBytes(StandardCharsets.US_ASCII)));
        list.write(chunk("IART", "Me".getBytes(StandardCharsets.US_ASCII)));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        body.write(chunk("fmt ", fmt));
        // An unknown chunk between fmt and LIST, which the reader has to step over using its
        // length field.
        body.write(chunk("junk", new byte[6]));
        body.write(chunk("LIST", list.toByteArray()));
        body.write(chunk("data", new byte[8]));
        byte[] file = chunk("RIFF", body.toByteArray());

        WavInfo info = WavInfoUtils.getWavInfo(new ByteArrayInputStream(file), file.length);
        assertEquals("RIFF", info.ChunkId);
        assertEquals("WAVE", info.Format);
        assertEquals(2, info.Channels);
        assertEquals(44100, info.SampleRate);
        assertEquals(24, info.BitPerSample);
        assertEquals("Groove", info.ListValueName);
        assertEquals("Me", info.ListValueArtist);
        assertEquals(8, info.DataSize);
        // The data chunk comes last with an 8-byte body, so its body starts 8 bytes before the end
        // of the file.
        assertEquals(file.length - 8, info.DataOffset);
    }

    @Test
    public void emptyStreamGivesNoInfo() {
        assertNull(WavInfoUtils.getWavInfo(new ByteArrayInputStream(new byte[0]), 0));
        assertNull(WavInfoUtils.getWavInfo("/no/such/file.wav"));
    }

    /** The header, then each frame's channels merged into one sample. */
    @Test
    public void mixChannelsMergesEveryChannelOfEachFrame() {
        byte[] mono = {'h', 'd', 0x10, 0x00, 0x20, 0x00};
        // With a header length of 2 and one channel nothing is merged, so the output equals the
        // input.
        assertArrayEquals(mono, WavBytesUtils.mixChannels(new ByteArrayInputStream(mono), 2, 1, 16).toByteArray());

        byte[] threeChannels = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 400).putShort((short) 800).putShort((short) 1600).array();
        // (400/2 + 800/2)/2 + 1600/2
        assertArrayEquals(new byte[] {0x4c, 0x04}, WavBytesUtils.mixChannels(new ByteArrayInputStream(threeChannels), 0, 3, 16).toByteArray());

        // 24 bits: -1000 and 3000 give 1000
        byte[] stereo24 = {0x18, (byte) 0xfc, (byte) 0xff, (byte) 0xb8, 0x0b, 0x00};
        // Each sample is three little-endian bytes, sign-extended: 0x18 0xfc 0xff is -1000, 0xb8
        // 0x0b 0x00 is 3000, and the expected 1000 is 0xe8 0x03 0x00.
        assertArrayEquals(new byte[] {(byte) 0xe8, 0x03, 0x00}, WavBytesUtils.mixChannels(new ByteArrayInputStream(stereo24), 0, 2, 24).toByteArray());
    }
}
