/*
 * Static shortcut that runs one conversion with a fresh converter, so no listeners are notified.
 */
package net.raltenix.androidliboggvorbis;

public class OggVorbisUtils {

    public static boolean convert(String inFilepath, String outFilepath, float quality) {
        OggVorbisConverter converter = new OggVorbisConverter();

        return converter.convert(inFilepath, outFilepath, quality);
    }
}
