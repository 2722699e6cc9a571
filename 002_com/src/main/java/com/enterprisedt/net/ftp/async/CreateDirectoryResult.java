package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

/**
 * The result of an asynchronous creation of a remote directory.
 */
public class CreateDirectoryResult extends AsyncResult {

    /** Directory to create */
    private String remoteDirectory;

    /**
     * The name is fixed here, and there is no setter. A missing directory shows as a failure from
     * endAsync.
     */
    public CreateDirectoryResult(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public void endAsync() throws FTPException, IOException {
        endAsyncInternal();
    }
}
