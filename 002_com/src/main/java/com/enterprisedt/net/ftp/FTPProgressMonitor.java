package com.enterprisedt.net.ftp;

/**
 * Hears the running count of bytes of a transfer.
 */
public interface FTPProgressMonitor {

    /**
     * @param count bytes transferred so far
     */
    void bytesTransferred(long count);
}
