package com.lanvino.common.util;

/**
 * Base64 encoding (RFC 2045 alphabet, padded, on one line).
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
