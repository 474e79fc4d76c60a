/*
 * Static helpers that turn byte arrays into text: lower-case hex and single-line Base64.
 */
package com.motorola.blur.service.blur;

import android.util.Base64;

/**
 * Byte-to-text encodings.
 */
public final class SRPUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private SRPUtil() {
    }

    /** Lower-case hex, two characters per byte. */
    public static String tohex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // High nibble first; the mask drops the sign bits that shifting a negative byte brings
            // in, e.g. -89 (0xA7) gives 'a' then '7'.
            out[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
            out[2 * i + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /** Base64 without line breaks. */
    public static String tob64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
