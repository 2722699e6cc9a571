package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

/**
 * The result of an asynchronous removal of a remote directory, recursive or not.
 */
public class DeleteDirectoryResult extends AsyncResult {

    /** Directory to remove */
    private String remoteDirectory;

    /** Remove its contents too */
    private boolean recursive = false;

    public DeleteDirectoryResult(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    /**
     * When recursive is true, the directory's contents are removed too. The other constructor
     * leaves it false, so that one removes only the directory.
     */
    public DeleteDirectoryResult(String remoteDirectory, boolean recursive) {
        this.remoteDirectory = remoteDirectory;
        this.recursive = recursive;
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void endAsync() throws FTPException, IOException {
        endAsyncInternal();
    }
}
