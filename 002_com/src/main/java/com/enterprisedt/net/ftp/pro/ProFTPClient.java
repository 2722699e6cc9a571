package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.FTPClient;

/**
 * Base of the secure FTP clients: the FTP client with its connection state open to subclasses.
 */
public class ProFTPClient extends FTPClient {

    /**
     * Construction is FTPClient's. This class adds nothing here.
     */
    public ProFTPClient() {
    }
}
