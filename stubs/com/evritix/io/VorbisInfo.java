/*
 * Small working replacement for VorbisInfo of an outside library that no registry serves: the
 * stream description that VorbisFileOutputStream encodes with, only the fields the app sets.
 */
package com.evritix.io;

public class VorbisInfo {
    /** Number of interleaved channels. */
    public int channels;
    /** Sample rate in hertz. */
    public int sampleRate;
    /** Vorbis VBR quality, -0.1 (lowest) to 1.0 (highest). */
    public float quality;
}
