package com.evritix.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base for streams that take 16-bit samples; subclasses supply close, the sample rate and the
 * array write.
 */
public abstract class AudioOutputStream extends OutputStream implements Closeable {

    /* (non-Javadoc)
     * @see java.io.Closeable#close()
     */
    public abstract void close() throws IOException;

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    public void write(int buffer) throws IOException {
        // The cast keeps only the low 16 bits, so 70000 is written as 4464.
        short[] data =  {(short) buffer};

        // Routes through the array write so subclasses implement a single write path.
        write(data, 0, 1);
    }

    /**
     * Data sample rate.
     *
     * @return Sample rate in hertz.
     */
    public abstract int getSampleRate();

    /**
     * @param data
     *            Raw data buffer to write.
     * @param offset
     *            Index value in data to start reading from
     * @param length
     *            Number of samples to write.
     */
    public abstract void write(short[] data, int offset, int length) throws IOException;

    /**
     * @param data
     *            Raw data buffer to write.
     */
    public void write(short[] data) throws IOException {
        // Writes the whole array from index 0; an empty array writes nothing.
        write(data, 0, data.length);
    }
}
