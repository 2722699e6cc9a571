package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

/**
 * The result of an asynchronous test whether a remote file exists.
 */
public class ExistsResult extends AsyncResult {

    /** File asked about */
    private String remoteFileName;

    /** True if it exists */
    private boolean exists = false;

    public ExistsResult(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    /**
     * Stays false until the task sets it, so read it only after endAsync returns. A failure throws
     * there instead of leaving false as an answer.
     */
    public boolean exists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public void endAsync() throws FTPException, IOException {
        endAsyncInternal();
    }
}
