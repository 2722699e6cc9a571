/*
 * Decodes Base32 text by packing 5 bits per character into an int and emitting a byte whenever 8
 * or more bits are pending.
 */
package com.enterprisedt.util;

import java.io.ByteArrayOutputStream;

/**
 * Base32 decoding with the alphabet A-Z, 2-7 (RFC 4648); case, padding and white space are
 * ignored.
 */
public class Base32 {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static byte[] decode(String encoded) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (int i = 0; i < encoded.length(); i++) {
            char c = Character.toUpperCase(encoded.charAt(i));
            if (c == '=' || Character.isWhitespace(c))
                continue;
            int value = ALPHABET.indexOf(c);
            if (value < 0)
                throw new IllegalArgumentException("Invalid Base32 character '" + encoded.charAt(i) + "'");
            // For example, after two characters bits is 10, so the top 8 are written (shift 2) and
            // 2 stay pending; leftover bits under 8 are dropped at the end. Higher bits shifted
            // out of the int are never read.
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }
}
