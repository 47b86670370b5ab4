/*
 * Reads a RIFF/WAVE stream from start to end and fills a WavInfo with header fields, the position
 * and size of the fmt, data and LIST chunks, and the text of known LIST INFO entries. The path
 * overload opens the file and passes its stream and length to the stream parser. The stream parser
 * reads the 12-byte RIFF header, then loops over sub-chunks and dispatches on each four-byte id. A
 * running offset counts the bytes consumed, so every stored offset is absolute from the start of
 * the file. Each branch has to consume its whole chunk so that the next read lands on an id. Debug
 * output goes through logDebug, which a static flag switches on.
 */
package net.raltenix.androidlibwavinfo;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/***
 * WAV File Header parsing.
 ***/
public class WavInfoUtils {
    
    /**
     * Off by default; when true, logDebug writes each parsed field with its byte range. Unknown
     * LIST entries are logged whatever this flag is set to.
     */
    private static boolean Debug = false;
    
    /**
     * Prints the start offset, the end offset (offset + size) and the size, zero-padded to 7, 7
     * and 2 digits; for example offset 12 and size 4 give "0000012 > 0000016 (04)" followed by the
     * message. A size of 0 marks a position rather than a field.
     */
    private static void logDebug(int offset, int size, String message){
        if(Debug) {
            Log.d("Volcano", "Volcano " + "WavUtilsInfo: " + String.format("%07d > %07d (%02d) %s", offset, (offset + size), size, message));
        }
    }    
    
	
	/***
	 * Get info for .wav file.
	 * 
	 * @param wavPath path for .wav file.
	 * @return WavInfo instance or null.
	 ***/
	public static WavInfo getWavInfo(String wavPath) {
		File file = new File(wavPath);
		// Returns null when the path does not exist or when opening or closing the stream throws
		// an IOException; otherwise it returns whatever the stream parser returns, which may
		// itself be null.
		if(file.exists()){
			try (FileInputStream stream = new FileInputStream(file)) {
				// The stream opened here is closed when parsing ends; the file length is passed
				// so LIST entry sizes can be checked against it.
				return getWavInfo(stream, file.length());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/***
	 * Get info for .wav file input stream.
	 * 
	 * @param inputStream input stream for .wav file.
	 * @param fileSize size of the .wav file.
	 * @return WavInfo instance or null.
	 ***/
	@SuppressWarnings("unused")
	static WavInfo getWavInfo(InputStream inputStream, long fileSize) {
		// A null stream gives an empty WavInfo, not null. Null is returned only when a header or
		// fmt read hits end of stream. An IOException inside the loop returns whatever fields were
		// filled so far.
		WavInfo result = new WavInfo();
		
		if(inputStream == null){
			return result;
		}
		
		// Absolute position of the next unread byte, kept by hand: each read or skip below adds
		// the bytes it is meant to consume, and the stored offset fields are taken from this
		// value.
		int offset = 0;
		result.FileSize = fileSize;
		logDebug(offset, 0, "FileSize: " + result.FileSize);
		
		try {
            byte[] chunkIdBytes = new byte[4];
            // Only end of stream (-1) aborts the parse with null; the same check guards the next
            // two header fields.
            int readedByteCount = inputStream.read(chunkIdBytes);
            if(readedByteCount < 0) {
                return null;
            }
            result.ChunkId = BytesUtils.toString(chunkIdBytes);
            logDebug(offset, 4, "ChunkId: " + result.ChunkId);
            offset+=4;
            
            byte[] chunkSizeBytes = new byte[4];
            readedByteCount = inputStream.read(chunkSizeBytes);
            if(readedByteCount < 0) {
                return null;
            }
            result.ChunkSize = BytesUtils.toIntReverse(chunkSizeBytes);
            logDebug(offset, 4, "ChunkSize: " + result.ChunkSize);
            offset+=4;
            
            byte[] formatBytes = new byte[4];
            readedByteCount = inputStream.read(formatBytes);
            if(readedByteCount < 0) {
                return null;
            }
            result.Format = BytesUtils.toString(formatBytes);
            logDebug(offset, 4, "Format: " + result.Format);
            // After the three header fields offset is 12, where the first sub-chunk id starts.
            offset+=4;
            logDebug(offset, 0, ".");
            
            
            // Sub-chunks
            byte[] subChunkIdBytes = new byte[4];
            // Each pass reads one four-byte chunk id, and its branch consumes that chunk's size
            // field and body; the loop ends when read returns -1 at end of stream, or 0.
            while (inputStream.read(subChunkIdBytes) > 0) {
                
                // Ids are trimmed so that space-padded ids such as "fmt " and "id3 " match the
                // case labels below; "data" and "LIST" have no padding.
                String subChunkIdText = BytesUtils.toString(subChunkIdBytes).trim();
                logDebug(offset, 4, "    subChunkId: " + subChunkIdText);
                offset += 4;
                int subChunkIdValue = -1;
                // Maps the id text to a small code for the dispatch switch; any other id keeps -1
                // and goes to the default branch, which skips the chunk by its declared size.
                switch(subChunkIdText) {
                    case "fmt":
                        subChunkIdValue = 0;
                        break;
                    case "data":
                        subChunkIdValue = 1;
                        break;
                    case "LIST":
                        subChunkIdValue = 2;
                        break;
                    case "id3":
                        subChunkIdValue = 3;
                        break;
                }
                
                switch(subChunkIdValue){
                    case 0: // FMT
                        result.FmtChunkId = subChunkIdText.trim();
                        // Points at the first byte of the id; when the fmt chunk directly follows
                        // the RIFF header this is 12, and FmtOffset becomes 20.
                        result.FmtChunkOffset = offset - 4;
                        
                        byte[] fmtSizeBytes = new byte[1];
                        readedByteCount = inputStream.read(fmtSizeBytes);
                        if(readedByteCount == 1) {
                            result.FmtSize = BytesUtils.toIntReverse(fmtSizeBytes);
                        }
                        inputStream.skip(3);
                        logDebug(offset, 4, "    FmtSize: " + result.FmtSize);
                        
                        offset+=4;
                        
                        // First byte of the fmt body; the fields below follow the standard WAVE
                        // layout of audio format, channels, sample rate, byte rate, block align
                        // and bits per sample, 16 bytes in all.
                        result.FmtOffset = offset;
                        logDebug(offset, 0, "    FmtOffset: " + result.FmtOffset);
                        logDebug(offset, 0, "    .");
                        
                        
                        // The audio format code is read only to move the stream forward; its value
                        // is not stored.
                        byte[] audioFormatBytes = new byte[2];
                        readedByteCount = inputStream.read(audioFormatBytes);
                        
                        if(readedByteCount < 0) {
                            return null;
                        }
                        offset+=2;
                        
                        
                        byte[] channelsBytes = new byte[2];
                        readedByteCount = inputStream.read(channelsBytes);
                        
                        if(readedByteCount < 0) {
                            return null;
                        }
                        result.Channels = BytesUtils.toIntReverse(channelsBytes);
                        logDebug(offset, 2, "        Channels: " + result.Channels);
                        offset+=2;
                        
                        
                        byte[] sampleRateBytes = new byte[4];
                        readedByteCount = inputStream.read(sampleRateBytes);
                        if(readedByteCount < 0) {
                            return null;
                        }
                        result.SampleRate = BytesUtils.toIntReverse(sampleRateBytes);
                        logDebug(offset, 4, "        SampleRate: " + result.SampleRate);
                        offset+=4;
                        
                        // Byte rate (4 bytes) and block align (2 bytes) are skipped and not
                        // stored.
                        long skiped = inputStream.skip(4);
                        if(skiped < 0) {
                            return null;
                        }
                        offset+=4;
                        

                        skiped = inputStream.skip(2);
                        if(skiped < 0) {
                            return null;
                        }
                        offset+=2;
                        
                        byte[] bitPerSampleBytes = new byte[2];
                        readedByteCount = inputStream.read(bitPerSampleBytes);
                        if(readedByteCount < 0) {
                            return null;
                        }
                        result.BitPerSample = BytesUtils.toIntReverse(bitPerSampleBytes);
                        logDebug(offset, 4, "        BitPerSample: " + result.BitPerSample);
                        offset+=2;
                        // A body longer than 16 bytes carries extension data, which is skipped so
                        // that the next read is the following chunk id; for example FmtSize 18
                        // skips 2 bytes.
                        if(result.FmtSize > 16) {
                            skiped = inputStream.skip(result.FmtSize - 16);
                            offset += result.FmtSize - 16;
                        }
                        logDebug(offset, 0, "        .");
                        
                        break;
                    case 1: //data
                        result.DataChunkId = subChunkIdText.trim();
                        // As with fmt, this is the position of the id; in the layout above the
                        // data id sits at 36 and DataOffset becomes 44, the first sample byte.
                        result.DataChunkOffset = offset - 4;
                        byte[] subChunkDataSizeBytes = new byte[4];
                        readedByteCount = inputStream.read(subChunkDataSizeBytes);
                        if(readedByteCount == 4) {
                            result.DataSize = BytesUtils.toIntReverse(subChunkDataSizeBytes);
                        }
                        logDebug(offset, 4, "    DataSize: " + result.DataSize);
                        offset += 4;
                        
                        result.DataOffset = offset;
                        
                        
                        // DataOffset -  DataSize are parts of result.ChunkSize 
                        skiped = inputStream.skip(result.DataSize);
                        // The samples themselves are not read: the stream skips DataSize bytes so
                        // the loop resumes at the next chunk id, and offset follows it.
                        offset += result.DataSize;
                        logDebug(offset, 0, "    .");
                        
                        
                        break;
                    case 2: // LIST
                        result.ListChunkId = subChunkIdText.trim();
                        result.ListChunkOffset = offset - 4;
                        byte[] subChunkListSizeBytes = new byte[4];
                        readedByteCount = inputStream.read(subChunkListSizeBytes);
                        // The LIST size counts the 4-byte list type plus all entries, but not the
                        // chunk's own id and size fields.
                        if(readedByteCount == 4) {
                            result.ListSize = BytesUtils.toIntReverse(subChunkListSizeBytes);
                        }
                        logDebug(offset, 4, "    ListSize: " + result.ListSize);
                        offset += 4;
                        
                        // First byte after the size field, where the list type (for example
                        // "INFO") starts.
                        result.ListOffset = offset;
                        logDebug(offset, 4, "    ListOffset: " + result.ListOffset);
                        logDebug(offset, 0, "    .");

                        
                        byte[] listChunkTypeBytes = new byte[4];
                        readedByteCount = inputStream.read(listChunkTypeBytes);
                        if(readedByteCount == 4) {
                            result.ListChunkType = BytesUtils.toString(listChunkTypeBytes);
                        }
                        logDebug(offset, 4, "        listChunkTypeBytes: " + BytesUtils.toHexString(listChunkTypeBytes));
                        logDebug(offset, 4, "        ListChunkType: " + result.ListChunkType);
                        offset += 4;
                        
                        
                        int listReadedSize = 0;
                        // Entries fill ListSize minus the 4-byte type, and listReadedSize counts
                        // the entry bytes consumed, including each 8-byte header and pad byte.
                        // Example: ListSize 26 leaves 22; an INAM entry of size 5 uses 8 + 5 + 1
                        // pad = 14, which leaves 8 bytes for the next entry's header.
                        while(listReadedSize < (result.ListSize - (4))) {
                            
                            byte[] listSubChunkIdValueBytes = new byte[4];
                            // A failed id read leaves an empty string, which matches no known
                            // entry and is logged as unrecognized.
                            String listSubChunkIdValue = "";
                            readedByteCount = inputStream.read(listSubChunkIdValueBytes);
                            if(readedByteCount > 0) {
                                listSubChunkIdValue = BytesUtils.toString(listSubChunkIdValueBytes);
                            }
                            logDebug(offset, 4, "        listSubChunkIdValue: " + listSubChunkIdValue);
                            listReadedSize += 4;
                            
                            byte[] listSubChunkSizeValueBytes = new byte[4];
                            // Stays -1 if the size read returns nothing, and the range check below
                            // turns that into a break.
                            int listSubChunkSizeValue = -1;
                            readedByteCount = inputStream.read(listSubChunkSizeValueBytes);
                            if(readedByteCount > 0) {
                                listSubChunkSizeValue = BytesUtils.toIntReverse(listSubChunkSizeValueBytes);
                            }
                            logDebug(offset, 4, "        listSubChunkSizeValue: " + listSubChunkSizeValue);
                            listReadedSize += 4;

                            // Stops parsing the list when the size is negative, when it exceeds
                            // the bytes left in the list as counted so far, or when it exceeds the
                            // whole file whose length is known (fileSize > 0). This bounds the
                            // buffer allocated next.
                            if(listSubChunkSizeValue < 0
                                    || listSubChunkSizeValue > (result.ListSize - listReadedSize)
                                    || (fileSize > 0 && listSubChunkSizeValue > fileSize)) {
                                break;
                            }

                            // Entry text is taken as is; any trailing NUL stays in the string.
                            // The pad byte after an odd-length entry is skipped.
                            byte[] listSubChunkTextValueBytes = new byte[listSubChunkSizeValue];
                            String listSubChunkTextValue = "";
                            readedByteCount = inputStream.read(listSubChunkTextValueBytes);
                            if(readedByteCount > 0) {
                                listSubChunkTextValue = BytesUtils.toString(listSubChunkTextValueBytes);
                            }
                            logDebug(offset + listReadedSize, listSubChunkSizeValue, "            listSubChunkTextValue: " + listSubChunkTextValue);
                            listReadedSize += listSubChunkSizeValue;
                            if((listSubChunkSizeValue & 1) != 0) {
                                inputStream.skip(1);
                                listReadedSize += 1;
                            }
                            
                            // A repeated id overwrites the value stored for it earlier.
                            int listSubChunkValueId = -1;
                            switch(listSubChunkIdValue) {
                                case "IART":
                                    listSubChunkValueId = 0;
                                    break;
                                case "ICMT":
                                    listSubChunkValueId = 1;
                                    break;
                                case "ICRD":
                                    listSubChunkValueId = 2;
                                    break;
                                case "IGNR":
                                    listSubChunkValueId = 3;
                                    break;
                                case "INAM":
                                    listSubChunkValueId = 4;
                                    break;
                            }

                            switch(listSubChunkValueId) {
                                case 0: // IART
                                    result.ListValueArtist = listSubChunkTextValue;
                                    break;
                                case 1: // ICMT
                                    result.ListValueComments = listSubChunkTextValue;
                                    break;
                                case 2: // ICRD
                                    result.ListValueDate = listSubChunkTextValue;
                                    break;
                                case 3: // IGNR
                                    result.ListValueGenre = listSubChunkTextValue;
                                    break;
                                case 4: // INAM 
                                    result.ListValueName = listSubChunkTextValue;
                                    break;
                                case -1: // unknown
                                    // Logged with the entry id and text even when Debug is false.
                                    Log.d("Volcano", "Volcano " + "WavUtilsInfo::getWavInfo not recognize LIST[" + listSubChunkIdValue + "]: '" + listSubChunkTextValue + "'");
                                    break;
                            }
                        }
                        // At this point offset is ListOffset + 4 (just past the type), so adding
                        // ListSize - 4 sets it to ListOffset + ListSize, the declared end of the
                        // chunk.
                        offset = (offset + result.ListSize) - 4;
                        logDebug(offset, 0, "    .");

                        break;
                    case 3: // id3 chunk
                        // Stays 0 if fewer than 4 bytes are read.
                        int id3ChunkSize = 0;
                        byte[] id3ChunkSizeBytes = new byte[4];
                        readedByteCount = inputStream.read(id3ChunkSizeBytes);
                        if(readedByteCount == 4) {
                            id3ChunkSize = BytesUtils.toIntReverse(id3ChunkSizeBytes);
                        }
                        logDebug(offset, 4, "    id3 chunk size: '" + id3ChunkSize + "'");
                        offset += 4;

                        String id3ChunkIdentifierText = "";
                        byte[] id3ChunkIdentifierBytes = new byte[3];
                        readedByteCount = inputStream.read(id3ChunkIdentifierBytes);
                        if(readedByteCount == 3) {
                            id3ChunkIdentifierText = BytesUtils.toString(id3ChunkIdentifierBytes);
                        }
                        logDebug(offset, 3, "        id3ChunkIdentifierText: " + id3ChunkIdentifierText);
                        offset += 3;

                        byte[] id3ChunkVersionBytes = new byte[2];
                        readedByteCount = inputStream.read(id3ChunkVersionBytes);
                        logDebug(offset, 2, "        id3ChunkVersionBytes: " + BytesUtils.toHexString(id3ChunkVersionBytes));


                        offset += 2;

                        byte[] id3ChunkFlagBytes = new byte[1];
                        readedByteCount = inputStream.read(id3ChunkFlagBytes);
                        logDebug(offset, 1, "        id3ChunkFlagBytes: " + BytesUtils.toHexString(id3ChunkFlagBytes));
                        offset += 1;

                        int id3SubChunkSize = 0;
                        byte[] id3SubChunkSizeBytes = new byte[4];
                        readedByteCount = inputStream.read(id3SubChunkSizeBytes);
                        if(readedByteCount == 4) {
                            id3SubChunkSize = BytesUtils.toIntReverse(id3SubChunkSizeBytes);
                        } else {
                            id3SubChunkSize = 0;
                        }
                        logDebug(offset, 4, "        id3SubChunkSizeBytes: " + BytesUtils.toHexString(id3SubChunkSizeBytes));
                        logDebug(offset, 4, "        id3SubChunkSize: " + id3SubChunkSize);

                        offset += 4;


                        // The chunk size includes the 10-byte ID3 header just read (3 identifier,
                        // 2 version, 1 flags, 4 size), so only the rest is skipped; for example a
                        // size of 1034 skips 1024 bytes. The tag's own size field is only logged.
                        id3ChunkSize -= 10;

                        skiped = inputStream.skip(id3ChunkSize);

                        offset += id3ChunkSize;
                        logDebug(offset, 0, "    .");
                        break;
                    default:
                        // Any other chunk, for example one the switch above does not name, is
                        // skipped by its declared size.
                        int defaultSubChunkSize = 0;
                        byte[] defaultSubChunkSizeBytes = new byte[4];
                        readedByteCount = inputStream.read(defaultSubChunkSizeBytes);
                        if(readedByteCount == 4) {
                            defaultSubChunkSize = BytesUtils.toIntReverse(defaultSubChunkSizeBytes);
                            logDebug(offset, 4, "    default subChunkSize: '" + defaultSubChunkSize + "'");
                            offset += 4;
                        }
                        skiped = inputStream.skip(defaultSubChunkSize);
                        offset += defaultSubChunkSize;
                        break;
                }
            }
		} catch (IOException e) {
			// The exception is printed, and the result filled so far is returned below.
			e.printStackTrace();
		}
		
		return result;
	}
	
}
