package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

/**
 * The result of an asynchronous request for a remote file's size.
 */
public class SizeResult extends AsyncResult {

    /** The file */
    private String remoteFileName;

    /** Its size in bytes */
    private long size;

    public SizeResult(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    /**
     * Stays 0 until the task sets it, which looks the same as an empty file, so read it only after
     * endAsync returns.
     */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void endAsync() throws FTPException, IOException {
        endAsyncInternal();
    }
}
