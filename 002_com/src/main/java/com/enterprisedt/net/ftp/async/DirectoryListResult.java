package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

/**
 * The result of an asynchronous detailed directory listing.
 */
public class DirectoryListResult extends AsyncResult {

    /** Directory listed */
    private String remoteDirectory;

    /** The entries */
    private FTPFile[] listing;

    public DirectoryListResult(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public void setRemoteDirectory(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    public void setListing(FTPFile[] listing) {
        this.listing = listing;
    }

    /**
     * Waits for the listing and returns its entries.
     */
    public FTPFile[] endAsync() throws FTPException, IOException {
        endAsyncInternal();
        // This is read after the wait, so a listing set before notifyComplete is seen. If the task
        // set none, it is null. A failure throws before this point.
        return listing;
    }
}
