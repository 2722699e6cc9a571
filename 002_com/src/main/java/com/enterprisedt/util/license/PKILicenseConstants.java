package com.enterprisedt.util.license;

/**
 * Details common to generator and reader
 */
public class PKILicenseConstants {

	// date format in key
	final static String DATE_FORMAT_PATTERN = "yyyyMMdd";

	final static int FLAG_PAIR_2 = 2;
    final static int FLAG_NONE = 0;
    final static int FLAG_PAIR_8 = 8;

    // mask used for pulling out flags from byte
    private static final int BIT_MASK_1 = 1;
    private static final int BIT_MASK_2 = 2;
    private static final int BIT_MASK_4 = 4;
    private static final int BIT_MASK_8 = 8;
    private static final int BIT_MASK_16 = 16;
    private static final int BIT_MASK_32 = 32;
    private static final int BIT_MASK_64 = 64;
    private static final int BIT_MASK_128 = 128;
    /**
     * BIT_MASKS[i] equals 1 << i, so index i selects bit i, least significant first; index 0 is
     * the bit with value 1.
     */
    final static int[] BIT_MASKS = { 
        BIT_MASK_1, BIT_MASK_2, BIT_MASK_4, BIT_MASK_8,
        BIT_MASK_16, BIT_MASK_32, BIT_MASK_64, BIT_MASK_128 };    
}
