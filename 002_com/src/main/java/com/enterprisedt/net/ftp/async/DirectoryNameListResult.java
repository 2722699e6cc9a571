package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

/**
 * The result of an asynchronous listing of names, short or long.
 */
public class DirectoryNameListResult extends AsyncResult {

    /** Directory listed */
    private String remoteDirectory;

    /** Long listing (one line of details a file) */
    private boolean longListing;

    /** The names or lines */
    private String[] listing;

    public DirectoryNameListResult(String remoteDirectory, boolean longListing) {
        this.remoteDirectory = remoteDirectory;
        this.longListing = longListing;
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public void setRemoteDirectory(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    /**
     * When true, each entry is a line of details rather than a bare name.
     */
    public boolean isLongListing() {
        return longListing;
    }

    public void setListing(String[] listing) {
        this.listing = listing;
    }

    /**
     * Waits for the listing and returns it.
     */
    public String[] endAsync() throws FTPException, IOException {
        endAsyncInternal();
        // Null if the task set no listing. A failed listing throws from endAsyncInternal before
        // this returns.
        return listing;
    }
}
