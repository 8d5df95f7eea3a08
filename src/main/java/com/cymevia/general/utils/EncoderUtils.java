/*
 * Hashes text with SHA-1 and writes the digest as hex.
 */
package com.cymevia.general.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncoderUtils {

    /**
     * Lowercase hex of the SHA-1 of the text's UTF-8 bytes, always 40 characters.
     */
    public static String SHA1(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte b : hash) {
                // %02x prints a negative byte as its unsigned value, so -1 becomes ff and every
                // byte gives two digits.
                result.append(String.format("%02x", b));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so callers are given no checked exception to
            // handle.
            throw new IllegalStateException(e);
        }
    }
}
