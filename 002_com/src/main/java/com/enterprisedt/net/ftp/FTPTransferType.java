package com.enterprisedt.net.ftp;

/**
 * Transfer type: ASCII (TYPE A) or binary (TYPE I).
 */
public class FTPTransferType {

    public static final FTPTransferType ASCII = new FTPTransferType("ASCII");

    public static final FTPTransferType BINARY = new FTPTransferType("BINARY");

    private final String name;

    /**
     * Private, so ASCII and BINARY are the only instances and can be compared with ==.
     */
    private FTPTransferType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
