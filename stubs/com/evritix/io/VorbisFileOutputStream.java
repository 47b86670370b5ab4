/*
 * Small working replacement for VorbisFileOutputStream of an outside library that no registry
 * serves, written from its callers: writes interleaved 16-bit samples to an Ogg Vorbis file,
 * encoded at the VorbisInfo's quality through Debian's libvorbisenc (JNI part in
 * stubs/cpp/vorbis_file_output_stream.c, built by scripts/prepare-android.sh).
 */
package com.evritix.io;

import java.io.IOException;

public class VorbisFileOutputStream extends AudioOutputStream {

    static {
        System.loadLibrary("vorbisfileoutputstream");
    }

    private final VorbisInfo info;
    private long handle;

    public VorbisFileOutputStream(String fname, VorbisInfo s) throws IOException {
        info = s;
        handle = nativeOpen(fname, s.channels, s.sampleRate, s.quality);
        if (handle == 0)
            throw new IOException("Cannot open Vorbis encoder for " + fname);
    }

    @Override
    public void write(short[] data, int offset, int length) throws IOException {
        if (handle == 0)
            throw new IOException("Stream closed");
        if (nativeWrite(handle, data, offset, length) != 0)
            throw new IOException("Cannot write Vorbis data");
    }

    @Override
    public void close() throws IOException {
        if (handle == 0)
            return;
        int result = nativeClose(handle);
        handle = 0;
        if (result != 0)
            throw new IOException("Cannot finish Vorbis file");
    }

    @Override
    public int getSampleRate() {
        return info.sampleRate;
    }

    private static native long nativeOpen(String path, int channels, int sampleRate, float quality);
    private static native int nativeWrite(long handle, short[] data, int offset, int length);
    private static native int nativeClose(long handle);
}
