package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.async.internal.SecureConnectionContext;

/**
 * General settings of a SecureFileTransferClient: a view onto its SecureConnectionContext.
 */
public class AdvancedGeneralSettings {

    private SecureConnectionContext connection;

    AdvancedGeneralSettings(SecureConnectionContext connection) {
        // The context is held by reference, not copied.
        this.connection = connection;
    }
}
