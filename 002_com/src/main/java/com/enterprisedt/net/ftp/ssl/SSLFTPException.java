package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.FTPException;

/**
 * An FTPS failure: a refused certificate, a misused FTPS command or a certificate file that cannot be read.
 */
public class SSLFTPException extends FTPException {

    /**
     * Carries a message only; no cause is kept.
     */
    public SSLFTPException(String message) {
        super(message);
    }
}
