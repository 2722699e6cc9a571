package com.enterprisedt.net.ftp.async.internal;

/**
 * A connection to the server could not be had.
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String msg) {
        // The pool throws this when a thread waiting for a free connection is interrupted.
        super(msg);
    }
}
