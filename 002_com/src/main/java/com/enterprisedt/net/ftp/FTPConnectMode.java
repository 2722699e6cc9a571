package com.enterprisedt.net.ftp;

/**
 * Data connection mode: the client connects (PASV) or the server does (ACTIVE, via PORT).
 */
public class FTPConnectMode {

    public static final FTPConnectMode PASV = new FTPConnectMode("PASV");

    public static final FTPConnectMode ACTIVE = new FTPConnectMode("ACTIVE");

    private final String name;

    private FTPConnectMode(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
