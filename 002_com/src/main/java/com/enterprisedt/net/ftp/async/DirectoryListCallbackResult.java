package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

/**
 * The result of an asynchronous directory listing handed entry by entry to a callback.
 */
public class DirectoryListCallbackResult extends AsyncResult {

    /** Directory listed */
    private String remoteDirectory;

    /**
     * No constructor sets this, so it stays null until setRemoteDirectory is called.
     */
    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public void setRemoteDirectory(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    /**
     * The entries go to the callback, so this returns nothing and only rethrows a failure.
     */
    public void endAsync() throws FTPException, IOException {
        endAsyncInternal();
    }
}
