package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPException;

/**
 * An SSH-level failure of the SFTP and SCP clients: settings, authentication, connection state.
 */
public class SSHFTPException extends FTPException {

    /**
     * Fixed so the serialized form does not depend on a compiler-computed value.
     */
    private static final long serialVersionUID = 1L;

    public SSHFTPException(String msg) {
        super(msg);
    }
}
