package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.WriteMode;

/**
 * The result of an asynchronous download to a local file.
 */
public class DownloadFileResult extends TransferFileResult {

    public DownloadFileResult(String remoteFileName, String localFileName, WriteMode writeMode) {
        // The local name goes first, the reverse of this constructor's order.
        super(localFileName, remoteFileName, writeMode);
    }
}
