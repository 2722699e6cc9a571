package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

/**
 * The result of an asynchronous change of the remote directory.
 */
public class ChangeDirectoryResult extends AsyncResult {

    /** Directory asked for, then the directory changed into */
    private String remoteDirectory;

    public ChangeDirectoryResult(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    /**
     * The task overwrites this with the directory the server reports, so after endAsync it may
     * differ from the one asked for.
     */
    public void setRemoteDirectory(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    public void endAsync() throws FTPException, IOException {
        endAsyncInternal();
    }
}
