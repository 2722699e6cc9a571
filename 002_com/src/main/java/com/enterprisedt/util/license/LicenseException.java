package com.enterprisedt.util.license;

/**
 * A licence key that cannot be read or does not belong to its owner.
 */
public class LicenseException extends Exception {

    /**
     * Message only; no cause is kept.
     */
    public LicenseException(String message) {
        super(message);
    }
}
