package com.enterprisedt.net.ftp;

/**
 * Thrown when a transfer stops because it was cancelled.
 */
public class FTPTransferCancelledException extends FTPException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries no reply code, so getReplyCode returns -1.
     */
    public FTPTransferCancelledException() {
        super("Transfer was cancelled");
    }
}
