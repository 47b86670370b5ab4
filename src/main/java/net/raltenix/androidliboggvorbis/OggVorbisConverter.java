/*
 * Encodes a 16-bit PCM WAV file into an Ogg Vorbis file through VorbisFileOutputStream and reports
 * progress to registered listeners. convert first announces OnStart, then rejects a missing file,
 * a null WavInfo or a bit depth other than 16, each with OnFinished(false) and a false result.
 * After that it skips to the audio data, reads it in BUFFER_SIZE chunks bounded by DataSize, turns
 * each chunk from little-endian bytes into shorts for the encoder, and calls OnConvert after every
 * chunk. An IOException ends with OnFinished(false); reaching the end of the data gives
 * OnFinished(true) and true.
 */
package net.raltenix.androidliboggvorbis;

import android.util.Log;

import com.evritix.io.VorbisFileOutputStream;
import com.evritix.io.VorbisInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.raltenix.androidlibwavinfo.WavInfo;
import net.raltenix.androidlibwavinfo.WavInfoUtils;

public class OggVorbisConverter {

    // Interface
    public interface OnConvertListener {
        /**
         * Receives the bytes of audio data consumed so far and the WAV's DataSize, both in bytes,
         * so progress is currentSize / totalSize.
         */
        public void OnConvert(int currentSize, int totalSize);
        /**
         * Called with the output path, not the input path, on both success and failure.
         */
        public void OnFinished(boolean success, String filepath);
        /**
         * Called with the input path before the file is checked, so it fires even for inputs that
         * are then rejected.
         */
        public void OnStart(String filepath);
    }

    // MEMBER
    private List<OnConvertListener> mOnConvertListeners = new ArrayList<OnConvertListener>();

    // CONST
    private static int BUFFER_SIZE = 1024; // in bytes


    /**
     * Returns true only after the encoder stream is closed without an IOException; quality is
     * passed unchanged to VorbisInfo.
     */
    public boolean convert(String inFilepath, String outFilepath, float quality) {

        for ( OnConvertListener oncl : mOnConvertListeners) {
            oncl.OnStart(inFilepath);
        }

        File inFile = new File(inFilepath);
        if ( !inFile.exists() ) {
            Log.w("Volcano", "Volcano OggVorbisConverter WAV source file not exists: " + inFilepath );

            for ( OnConvertListener oncl : mOnConvertListeners) {
                oncl.OnFinished(false, outFilepath);
            }

            return false;
        }

        // Check WAV
        WavInfo wi = WavInfoUtils.getWavInfo(inFilepath);
        // A null WavInfo from WavInfoUtils is taken as "not a WAV".
        if ( wi == null ) {
            Log.w("Volcano", "Volcano OggVorbisConverter not a valid WAV file");

            for ( OnConvertListener oncl : mOnConvertListeners) {
                oncl.OnFinished(false, outFilepath);
            }

            return false;
        }

        // Check BitPerSample in WAVE
        if ( wi.BitPerSample != 16 ) {
            // Only 16-bit input is accepted because the read loop reinterprets every byte pair as
            // one short sample.
            Log.w("Volcano", "Volcano OggVorbisConverter can't process WAV with " + wi.BitPerSample + " bits. Only 16 bits");

            for ( OnConvertListener oncl : mOnConvertListeners) {
                oncl.OnFinished(false, outFilepath);
            }

            return false;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(inFile);

            VorbisInfo info = new VorbisInfo();
            info.channels = wi.Channels;
            info.sampleRate = wi.SampleRate;
            info.quality = quality;
            // The encoder is configured from the WAV's channel count and sample rate, so the short
            // samples written below must be interleaved frames in that layout.
            VorbisFileOutputStream vfos = new VorbisFileOutputStream(outFilepath, info);

            int totalReadBytes = 0;
            // DataSize bounds the loop, so bytes after the data chunk are never fed to the
            // encoder.
            int data_left_to_read = wi.DataSize;

            // Skip WAV header
            fis.skip(wi.DataOffset);

            // The samples array below is sized from this buffer: 1024 bytes give 512 shorts.
            byte[] buffer = new byte[BUFFER_SIZE];
            int read = 0;
            // On end of stream read is -1; that value fails the divisibility check, passes through
            // the counters once, and then ends the loop.
            while ( read != -1 && data_left_to_read > 0) {
                // The last read asks for only the remaining bytes: with 300 bytes left,
                // read(buffer, 0, 300) keeps the stream from running into whatever follows the
                // data chunk.
                if ( data_left_to_read > BUFFER_SIZE ) {
                    read = fis.read(buffer);
                }
                else {
                    // A read may return fewer bytes than requested, which is why the frame-size
                    // check follows.
                    read = fis.read(buffer, 0, data_left_to_read);
                }

                // Read audio data in 4 bytes block size ( 16bits stereo )
                if ( (read % ((wi.BitPerSample / 8) * wi.Channels)) == 0 ) {
                    // convert byte[] to short[]
                    short[] samples = new short[buffer.length / 2];
                    // Bytes are decoded as little-endian shorts, the WAV sample order; the whole
                    // buffer is converted but only the first read/2 shorts are used.
                    ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
                    // read/2 is the sample count: a full 1024-byte stereo chunk passes 1024 % 4 ==
                    // 0 and yields 512 shorts, i.e. 256 frames.
                    vfos.write(samples, 0, read/2); // working for 16 bits only
                }
                else {
                    Log.w("Volcano", "Volcano OggVorbisConverter::createOgg dataByteRead: " + read + " not divisible by 4 !!!");
                }

                // Counted even when the chunk was skipped above, so progress and the loop bound
                // advance by every byte read.
                totalReadBytes += read;

                data_left_to_read -= read;

                for ( OnConvertListener oncl : mOnConvertListeners) {
                    oncl.OnConvert(totalReadBytes, wi.DataSize);
                }
            }

            // Closing the encoder stream runs before the success notification, so listeners see
            // OnFinished(true) only after the output is closed.
            vfos.close();
        }
        catch (IOException e) {
            // The log gets the stack trace as a string; listeners then get OnFinished(false)
            // before the method returns.
            Log.e("Volcano", "Volcano OggVorbisConverter::createOgg IOException: " + Arrays.toString(e.getStackTrace()));

            for ( OnConvertListener oncl : mOnConvertListeners) {
                oncl.OnFinished(false, outFilepath);
            }

            e.printStackTrace();

            return false;
        }
        finally {
            // The input stream is closed on every path past this try, including the IOException
            // return.
            if ( fis != null ) {
                try {
                    fis.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when the try block finished without an IOException.
        for ( OnConvertListener oncl : mOnConvertListeners) {
            oncl.OnFinished(true, outFilepath);
        }

        return true;
    }

    /**
     * Listeners are kept in insertion order and notified in that order; adding one twice makes it
     * receive each event twice.
     */
    public void addOnConvertListener(OnConvertListener oncl) {
        mOnConvertListeners.add(oncl);
    }

    /**
     * Removes one matching entry per call.
     */
    public void removeOnConvertListener(OnConvertListener oncl) {
        mOnConvertListeners.remove(oncl);
    }
}
