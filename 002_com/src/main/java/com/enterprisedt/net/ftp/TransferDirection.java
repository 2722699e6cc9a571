package com.enterprisedt.net.ftp;

/**
 * Direction of a transfer, as reported to progress monitors.
 */
public class TransferDirection {

    public static final TransferDirection UPLOAD = new TransferDirection("UPLOAD");

    public static final TransferDirection DOWNLOAD = new TransferDirection("DOWNLOAD");

    private final String name;

    /**
     * Private, so UPLOAD and DOWNLOAD are the only instances and monitors can compare them with
     * ==.
     */
    private TransferDirection(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
