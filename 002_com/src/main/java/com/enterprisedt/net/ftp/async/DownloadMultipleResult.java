/*
 * Holds a multi-file download's directories and its selection, by wildcard or by filter.
 */
package com.enterprisedt.net.ftp.async;

import java.io.FileFilter;

/**
 * The result of an asynchronous download of several files.
 */
public class DownloadMultipleResult extends TransferMultipleResult {

    public DownloadMultipleResult(String remoteDir, String localDir, String wildcard, boolean recursive) {
        // The superclass receives the local directory first, the reverse of this constructor's own
        // order.
        super(localDir, remoteDir, wildcard, recursive);
    }

    public DownloadMultipleResult(String remoteDir, String localDir, FileFilter filter, boolean recursive) {
        super(localDir, remoteDir, filter, recursive);
    }
}
