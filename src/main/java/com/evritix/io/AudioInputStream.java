package com.evritix.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base for streams that deliver 16-bit samples rather than bytes; subclasses supply close and the
 * array read, the other reads route through it.
 */
public abstract class AudioInputStream extends InputStream implements Closeable {

    /* (non-Javadoc)
     * @see java.io.Closeable#close()
     */
    public abstract void close() throws IOException;

    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
        // One-sample buffer so the byte-style read can reuse the array read.
        short result[] = new short[1];

        // Only -1 means end of stream; a return of 0 would still hand back the untouched zero
        // sample.
        if (read(result, 0, 1) == -1)
            return -1;

        // Returned as an unsigned 16-bit value, so no sample can clash with the -1 end
        // marker.
        return result[0] & 0xFFFF;
    }

    /**
     * Read some samples from the stream.
     *
     * @param data
     *            Audio samples.
     * @param offset
     *            Offset of the first sample that should be filled with audio data.
     * @param maxCount
     *            Maximum number of samples to read.
     */
    public abstract int read(short data[], int offset, int maxCount) throws IOException;

    /**
     * Read some samples from the stream.
     *
     * @param data
     *            Audio samples.
     */
    public int read(short data[]) throws IOException {
        // Asks for up to the whole array starting at index 0.
        return read(data, 0, data.length);
    }
}
