package com.enterprisedt.cryptix.provider.md;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 message digest (the JDK's MessageDigest does the work).
 */
public class MD5 {

    /**
     * MessageDigest is not thread-safe, so one MD5 object must not digest from two threads at
     * once.
     */
    private final MessageDigest md;

    public MD5() {
        try {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 not available", e);
        }
    }

    /**
     * Digest of the given bytes (16 bytes).
     */
    public byte[] digest(byte[] data) {
        return md.digest(data);
    }
}
