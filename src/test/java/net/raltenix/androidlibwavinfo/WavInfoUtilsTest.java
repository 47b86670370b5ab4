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
     * Builds one RIFF chunk: the 4-byte ASCII id, the body length as a little-endian int, then the
     * body. No pad byte is added, and every body here has an even length.
     */
    private static byte[] chunk(String id, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(body.length).put(body);
        return b.array();
    }

    @Test
    public void headerGivesFormatListTagsAndDataPosition() throws Exception {
        // The 16-byte fmt body in field order: format 1, 2 channels, 44100 Hz, byte rate 44100 *
        // 4, block align 4, 24 bits per sample.
        byte[] fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 24).array();
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        list.write("INFO".getBytes(StandardCharsets.US_ASCII));
        list.write(chunk("INAM", "Groove".getBytes(StandardCharsets.US_ASCII)));
        list.write(chunk("IART", "Me".getBytes(StandardCharsets.US_ASCII)));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        body.write(chunk("fmt ", fmt));
        // An unknown chunk sits between fmt and LIST, so the parser has to skip it by its stated
        // length.
        body.write(chunk("junk", new byte[6]));
        body.write(chunk("LIST", list.toByteArray()));
        body.write(chunk("data", new byte[8]));
        // The RIFF size is the body length, which is the file length minus 8.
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
        // The 8-byte data chunk comes last, so its body starts 8 bytes before the end of the file.
        assertEquals(file.length - 8, info.DataOffset);
    }

    @Test
    public void emptyStreamGivesNoInfo() {
        assertNull(WavInfoUtils.getWavInfo(new ByteArrayInputStream(new byte[0]), 0));
        // A path that does not exist gives null, the same as an empty stream.
        assertNull(WavInfoUtils.getWavInfo("/no/such/file.wav"));
    }
}
