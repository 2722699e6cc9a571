package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.async.internal.SecureConnectionContext;

/**
 * FTP-specific settings of a SecureFileTransferClient: a view onto its SecureConnectionContext.
 */
public class AdvancedFTPSettings {

    private SecureConnectionContext connection;

    AdvancedFTPSettings(SecureConnectionContext connection) {
        // Kept by reference, so this view sees later changes to the context.
        this.connection = connection;
    }
}
