package com.enterprisedt.cryptix.util.checksum;

import java.util.zip.Checksum;

/**
 * Simple CRC class for 24 bit CRCs. Implements the 
 * Checksum interface.
 */
public class PRZ24 implements Checksum {
        
    private static final int[] table = new int[256];
    
    static {
        // TOP_BIT is bit 24, one above the 24-bit result. A shifted entry reaching it must be
        // reduced by the polynomial.
        int BITS        = 24;
        int TOP_BIT     = 1 << BITS;

        table[0] = 0;
        table[1] = 0x864cfb; // entry for value of 1
        // table[2i] and table[2i+1] come from table[i] shifted once, and the odd entry differs
        // from the even one by the polynomial. Bit 24 may stay set in an entry; update masks it
        // off.
        for(int i=1, j=2; i<128; i++) {
            int n = (table[i] << 1);
            if ((n & TOP_BIT) != 0) {
                table[j++] = (n ^ 0x864cfb);
                table[j++] = n;
            }
            else {
                table[j++] = n;
                table[j++] = n ^ 0x864cfb;
            }
        }

    }

    /**
     * The checksum itself
     */
    private int crc;

    /**
     * Constructor - resets checksum
     */
    public PRZ24() {
        reset();        
    }

    /**
     * Reset the checksum to the initial value.
     */
    public void reset() {
        crc = 0xB704CE;
    }

    /* (non-Javadoc)
     * @see java.util.zip.Checksum#update(byte[], int, int)
     */
    public void update(byte[] buf, int pos, int len) {
        // A range running past the end is clamped to the buffer's end.
        if ((len + pos) > buf.length)
            len = buf.length - pos;
        while (len-- > 0)
            update(buf[pos++]);
    }

    /* (non-Javadoc)
     * @see java.util.zip.Checksum#update(int)
     */
    public void update(int b) {
        int mask = 0xFF;
        int mask3 = 0xFFFFFF;
        // crc stays within 24 bits, so crc >>> 16 is its top byte. The & 0xFF also drops the sign
        // bits of a negative byte.
        crc = (((crc << 8) ^ table[((crc >>> 16) ^ b) & mask])) & mask3;
    }
    
    /* (non-Javadoc)
     * @see java.util.zip.Checksum#getValue()
     */
    public long getValue() {
        return crc & 0xFFFFFFFFL;
    }
    
}
