package com.enterprisedt.cryptix.util.core;

/**
 * Hex strings to bytes and back.
 */
public class Hex {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex of the given bytes, two digits a byte.
     */
    public static String toString(byte[] data) {
        StringBuffer buf = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // The shift sign-extends a negative byte and the mask keeps only four bits, so 0xAB
            // gives A then B.
            buf.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
        }
        return buf.toString();
    }

    /**
     * Bytes of a hex string (either case); an odd length gets a leading 0.
     */
    public static byte[] fromString(String hex) {
        // "ABC" becomes "0ABC", giving bytes 0x0A and 0xBC; an empty string gives an empty array.
        if (hex.length() % 2 != 0)
            hex = "0" + hex;
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new NumberFormatException("Not a hex string: " + hex);
            data[i] = (byte) ((hi << 4) | lo);
        }
        return data;
    }
}
