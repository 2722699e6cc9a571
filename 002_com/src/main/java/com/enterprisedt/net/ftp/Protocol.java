package com.enterprisedt.net.ftp;

/**
 * The file transfer protocols a client can use.
 */
public class Protocol {

    /** Plain FTP */
    public static final Protocol FTP = new Protocol("FTP");

    /** FTP over TLS, negotiated with AUTH on the plain control port */
    public static final Protocol FTPS_EXPLICIT = new Protocol("FTPS (explicit)");

    /** FTP over TLS from the start of the connection */
    public static final Protocol FTPS_IMPLICIT = new Protocol("FTPS (implicit)");

    /** SFTP, the SSH file transfer protocol */
    public static final Protocol SFTP = new Protocol("SFTP");

    private String name;

    /**
     * Private, so the four constants are the only protocols. toString gives their display name.
     */
    private Protocol(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
