package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.async.internal.SecureConnectionContext;

/**
 * Settings for transfers of several files of a SecureFileTransferClient: a view onto its SecureConnectionContext.
 */
public class MultipleTransferSettings {

    private SecureConnectionContext connection;

    /**
     * Package-private, so only this package creates it, around an existing connection context.
     */
    MultipleTransferSettings(SecureConnectionContext connection) {
        this.connection = connection;
    }
}
