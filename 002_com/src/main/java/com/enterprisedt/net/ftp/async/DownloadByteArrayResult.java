package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

/**
 * The result of an asynchronous download into a byte array.
 */
public class DownloadByteArrayResult extends RemoteFileResult {

    /** The bytes downloaded */
    private byte[] result;

    public DownloadByteArrayResult(String remoteFileName) {
        super(remoteFileName);
    }

    public void setResult(byte[] result) {
        this.result = result;
    }

    /**
     * Waits for the download to finish and returns its bytes.
     */
    public byte[] endAsync() throws FTPException, IOException {
        endAsyncInternal();
        // Null if the task set no bytes. A failed download throws above instead of returning.
        return result;
    }
}
