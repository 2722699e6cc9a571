package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

/**
 * The result of an asynchronous deletion of a remote file.
 */
public class DeleteFileResult extends AsyncResult {

    /** File to delete */
    private String remoteFileName;

    public DeleteFileResult(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    /**
     * Returns normally on success. A failed deletion is rethrown from the failure the task
     * recorded.
     */
    public void endAsync() throws FTPException, IOException {
        endAsyncInternal();
    }
}
