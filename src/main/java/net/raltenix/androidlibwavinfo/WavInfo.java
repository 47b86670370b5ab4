/*
 * Holder of WAV header values: the converter feeds Channels, SampleRate and BitPerSample to the
 * encoder and treats DataOffset and DataSize as the byte position and length of the audio data.
 * Because the constructor is package-private, instances can only be created inside this package.
 */
package net.raltenix.androidlibwavinfo;

public class WavInfo {
    String ChunkId;
    int ChunkSize;
    public String Format;

    String FmtChunkId;
    int FmtChunkOffset;

    public int SampleRate;
    public int Channels;
    /**
     * Stays 16 unless the code filling this object sets it, and 16 is the only value the converter
     * accepts.
     */
    public int BitPerSample = 16;

    public int FmtSize;
    public int FmtOffset;

    String ListChunkId;
    public int ListChunkOffset;
    String ListChunkType;
    public int ListSize;
    public int ListOffset;

    public String ListValueDate;
    public String ListValueArtist;
    public String ListValueComments;
    public String ListValueGenre;
    public String ListValueName;

    String DataChunkId;
    public int DataChunkOffset;
    public int DataSize;
    public int DataOffset;

    public long FileSize;

    WavInfo() {}
}
