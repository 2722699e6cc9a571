package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.WriteMode;

import java.io.IOException;

/**
 * The result of a transfer between a local and a remote file.
 */
public class TransferFileResult extends RemoteFileResult {

    /** Local file name */
    private String localFileName;

    /** How the destination is written */
    private WriteMode writeMode;

    /**
     * Local name first, remote second. The local name may be null, as for a stream download.
     */
    public TransferFileResult(String localFileName, String remoteFileName, WriteMode writeMode) {
        super(remoteFileName);
        this.localFileName = localFileName;
        this.writeMode = writeMode;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public WriteMode getWriteMode() {
        return writeMode;
    }

    /**
     * Waits for the transfer to finish, rethrowing its failure.
     */
    public void endAsync() throws FTPException, IOException {
        endAsyncInternal();
    }
}
