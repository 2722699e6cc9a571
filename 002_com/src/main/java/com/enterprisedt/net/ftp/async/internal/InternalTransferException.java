package com.enterprisedt.net.ftp.async.internal;

/**
 *  Unchecked exception used internally by asynchronous transfers.
 *
 */
class InternalTransferException extends RuntimeException 
{
    /**
     * Needed because RuntimeException is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it can pass through code that does not declare FTP exceptions.
     */
    public InternalTransferException(String msg) {
        super(msg);
    }
}
