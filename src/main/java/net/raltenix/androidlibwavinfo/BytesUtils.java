/*
 * Helpers that read little-endian integers from byte arrays and format bytes as ASCII text or hex.
 */
package net.raltenix.androidlibwavinfo;

import java.io.UnsupportedEncodingException;

class BytesUtils {

    static String toString(byte[] bytes) {
        String str = null;

        try {
            str = new String(bytes, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Little-endian: byte j fills bits 8*j. The mask drops the sign extension of negative bytes,
     * so {0xFF, 0x01} gives 0x01FF = 511, not -1.
     */
    static int toIntReverse(byte[] bytes) {
        int i = 0;

        for (int j = 0; j < bytes.length; j++) {
            i |= (bytes[j] << (8 * j)) & (0xFF << (8 * j));
        }

        return i;
    }

    static short toShortReverse(byte[] bytes) {
        short s = 0;

        for (int i = 0; i < bytes.length; i++) {
            // Reads bytes[0] as the low byte and the last byte as the high one: {0x34, 0x12} gives
            // 0x1234; with two bytes the result is the signed 16-bit value.
            s |= (short)((bytes[(bytes.length - 1) - i] & 0xFF) << (8 * ((bytes.length - 1) - i)));
        }

        return s;
    }

    static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for ( byte b : bytes ) {
            // Each byte becomes two lowercase hex digits and a space, so three bytes give "0a ff
            // 10 ".
            sb.append(String.format("%02x ", b));
        }

        return sb.toString();
    }

    static String toHexString(byte b) {
        return String.format("%02x ", b);
    }

}
