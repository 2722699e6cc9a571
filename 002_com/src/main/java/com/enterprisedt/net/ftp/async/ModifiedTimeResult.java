package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

import java.util.Date;

/**
 * The result of an asynchronous read or change of a remote file's modification time.
 */
public class ModifiedTimeResult extends AsyncResult {

    /** The file */
    private String remoteFileName;

    /** Its modification time */
    private Date modifiedTime;

    public ModifiedTimeResult(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    /**
     * Null until set. It holds either the time read from the server or the time to apply.
     */
    public Date getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /**
     * Waits for the operation and returns the modification time.
     */
    public Date endAsync() throws FTPException, IOException {
        endAsyncInternal();
        // Returns whatever time is held once the operation finishes. A failure throws first.
        return modifiedTime;
    }
}
