/*
 * Downmixes interleaved multi-channel PCM from a stream into one channel, first copying a header
 * of the given size unchanged. mixChannels reads one sample of the first channel, then folds each
 * further channel in through mixByteArray. mixByteArray dispatches on the sample width to a helper
 * that halves both samples, adds them and writes the result back little-endian. The sample width
 * comes from bitRate: 4 bytes for 32, 3 for 24, and 2 for anything else. An IOException stops
 * reading, and the bytes gathered so far are returned.
 */
package net.raltenix.androidlibwavinfo;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class WavBytesUtils {

	public static ByteArrayOutputStream mixChannels(final InputStream in,
			final int headerInfoNumberOfBytes, final int numChannels,
			final int bitRate) {

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// bitRate is taken as bits per sample; every value other than 24 or 32 falls back to
		// 2-byte samples.
		int bufferNumberOfBytes = 2;

		if (bitRate == 32) {
			bufferNumberOfBytes = 4;
		} else if (bitRate == 24) {
			bufferNumberOfBytes = 3;
		}

		final byte[] buffer_byteArr = new byte[bufferNumberOfBytes];

		try {
			// TAKE CARE OF HEADER
			final byte[] headerInfo_byteArr = new byte[headerInfoNumberOfBytes];
			// Only the bytes actually read are copied, so a stream shorter than the header yields
			// a shorter header.
			final int bytesReadLessThanOne = in.read(headerInfo_byteArr);
			baos.write(headerInfo_byteArr, 0, bytesReadLessThanOne);

			// AUDIO DATA
			byte[] soundBytes;
			// Each pass consumes one frame: one sample per channel, producing one mixed sample.
			while (true) {
				final int bytesRead = in.read(buffer_byteArr);
				if (bytesRead > 0) {

					// A partial first sample is logged and dropped, and the loop keeps reading.
					if (bytesRead == bufferNumberOfBytes) {
						// A mono sample is written as it is.
						soundBytes = buffer_byteArr.clone();

						// Each extra channel is mixed with the running result.
						for (int i = 1; i < numChannels; ++i) {
							// Folding into the running result halves it each time: for 16-bit
							// channels a, b, c the output is (a/2 + b/2)/2 + c/2, so 800, 0, 0
							// gives 200 while 0, 0, 800 gives 400.
							final byte[] temp_byteArr = new byte[bufferNumberOfBytes];
							final int bytesRead2 = in.read(temp_byteArr);

							// If a later channel comes up short, the running mix is replaced by
							// the first channel's sample alone.
							if (bytesRead2 == bufferNumberOfBytes) {
								soundBytes = mixByteArray(soundBytes,
										temp_byteArr, bytesRead);
							} else {
								soundBytes = buffer_byteArr.clone();
								Log.d("Volcano",
										"Volcano WavUtils::mixChannels error bytesRead2: "
												+ bytesRead2
												+ " != bufferNumberOfBytes: "
												+ bufferNumberOfBytes);
							}
						}

						// mixByteArray yields null when its size checks fail, and then nothing is
						// written for that frame.
						if (soundBytes != null) {
							baos.write(soundBytes, 0, bytesRead);
						}


					} else {
						Log.d("Volcano",
								"Volcano WavUtils::mixChannels error bytesRead: "
										+ bytesRead
										+ " != bufferNumberOfBytes: "
										+ bufferNumberOfBytes);
					}
				} else {
					// Ends on end of stream or on any read returning 0 or less.
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return baos;
	}

	private static byte[] mixByteArray(final byte[] audioBuffer1,
			final byte[] audioBuffer2, final int buffer1NumberOfBytes) {
		// Returns null for a negative count or for arrays shorter than the count; a count other
		// than 2, 3 or 4 also returns null through the branches below.
		if ((buffer1NumberOfBytes < 0)
				|| (audioBuffer1.length < buffer1NumberOfBytes)
				|| (audioBuffer2.length < buffer1NumberOfBytes)) {
			Log.d("Volcano",
					"Volcano WavUtils::mixByteArray invalid byteCount or byte array sizes (out of range)");
			return null;
		}

		byte[] phat_byteArr = null;

		if (buffer1NumberOfBytes == 2) {
			phat_byteArr = mixByteArraySize2(audioBuffer1, audioBuffer2,
					buffer1NumberOfBytes);
		} else if (buffer1NumberOfBytes == 3) {
			phat_byteArr = mixByteArraySize3(audioBuffer1, audioBuffer2,
					buffer1NumberOfBytes);
		} else if (buffer1NumberOfBytes == 4) {
			phat_byteArr = mixByteArraySize4(audioBuffer1, audioBuffer2,
					buffer1NumberOfBytes);
		}

		return phat_byteArr;

	}

	private static byte[] mixByteArraySize2(final byte[] audioBuffer1,
			final byte[] audioBuffer2, final int buffer1NumberOfBytes) {

		byte[] phat_byteArr = new byte[buffer1NumberOfBytes];

		// With a two-byte count the loop runs once, at i = 0, and each array is decoded whole.
		for (int i = 0; i < buffer1NumberOfBytes - 1; i += 2) {
			final short temp_buffer1 = BytesUtils.toShortReverse(audioBuffer1);
			final short temp_buffer2 = BytesUtils.toShortReverse(audioBuffer2);

			// Halving before adding keeps the sum inside short range: 1000 and -2000 give 500 +
			// -1000 = -500, stored as 0x0C, 0xFE. Division truncates toward zero, so 3/2 is 1 and
			// -3/2 is -1.
			short phat_short = (short) ((short) (temp_buffer1 / 2) + (short) (temp_buffer2 / 2));

			final byte[] new_byteArr = new byte[2];
			// The low byte goes first, matching the little-endian order in which toShortReverse
			// reads.
			new_byteArr[0] = (byte) phat_short;
			new_byteArr[1] = (byte) (phat_short >> 8);

			phat_byteArr[i] = new_byteArr[0];
			phat_byteArr[i + 1] = new_byteArr[1];
		}

		return phat_byteArr;
	}

	private static byte[] mixByteArraySize3(final byte[] audioBuffer1,
			final byte[] audioBuffer2, final int buffer1NumberOfBytes) {

		byte[] phat_byteArr = new byte[buffer1NumberOfBytes];

		for (int i = 0; i < buffer1NumberOfBytes; i += 3) {

			// toIntReverse does not sign-extend three bytes, so the shifts do; only the low 24
			// bits are written back.
			final int temp_buffer1 = BytesUtils.toIntReverse(audioBuffer1) << 8 >> 8;
			final int temp_buffer2 = BytesUtils.toIntReverse(audioBuffer2) << 8 >> 8;

			// Both values are halved before adding, as for 16 and 32 bits.
			final int phat_int = temp_buffer1 / 2 + temp_buffer2 / 2;

			final byte[] new_byteArr = new byte[3];
			// Only the low three bytes are kept; halving keeps the sum within 24 bits, so 0x7FFFFF
			// and 0x7FFFFF give 0x3FFFFF + 0x3FFFFF = 0x7FFFFE.
			new_byteArr[0] = (byte) phat_int;
			new_byteArr[1] = (byte) (phat_int >> 8);
			new_byteArr[2] = (byte) (phat_int >> 16);

			phat_byteArr[i] = new_byteArr[0];
			phat_byteArr[i + 1] = new_byteArr[1];
			phat_byteArr[i + 2] = new_byteArr[2];
		}

		return phat_byteArr;
	}

	private static byte[] mixByteArraySize4(final byte[] audioBuffer1,
			final byte[] audioBuffer2, final int buffer1NumberOfBytes) {

		byte[] phat_byteArr = new byte[buffer1NumberOfBytes];

		for (int i = 0; i < buffer1NumberOfBytes; i += 4) {


			// Four bytes make toIntReverse return the full signed 32-bit value, so no sign
			// adjustment is needed here.
			final int temp_buffer1 = BytesUtils.toIntReverse(audioBuffer1);
			final int temp_buffer2 = BytesUtils.toIntReverse(audioBuffer2);

			// Halving each value first keeps the sum from overflowing int, e.g. two samples of
			// Integer.MAX_VALUE give 2 * 1073741823.
			final int phat_int = temp_buffer1 / 2 + temp_buffer2 / 2;

			final byte[] new_byteArr = new byte[4];
			new_byteArr[0] = (byte) phat_int;
			new_byteArr[1] = (byte) (phat_int >> 8);
			new_byteArr[2] = (byte) (phat_int >> 16);
			new_byteArr[3] = (byte) (phat_int >> 24);

			phat_byteArr[i] = new_byteArr[0];
			phat_byteArr[i + 1] = new_byteArr[1];
			phat_byteArr[i + 2] = new_byteArr[2];
			phat_byteArr[i + 3] = new_byteArr[3];
		}

		return phat_byteArr;
	}
}
