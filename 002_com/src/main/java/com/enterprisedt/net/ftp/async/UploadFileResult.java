package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.WriteMode;

/**
 *  Extends TransferFileResult with additional properties pertaining
 *  to uploads.
 *
 */
public class UploadFileResult extends TransferFileResult {

    /**
     * Creates an UploadFileResult object
     * 
     * @param localFileName local filename (full)
     * @param remoteFileName remote filename (full)
     * @param writeMode upload mode
     */
    public UploadFileResult(String localFileName, String remoteFileName, WriteMode writeMode) 
    {
        super(localFileName, remoteFileName, writeMode);
    }

    /**
     * Sets the remote filename.
     * 
     * @param remoteFileName full remote filename
     */
    public void setRemoteFileName(String remoteFileName)
    {
        // Lets the remote name be replaced after construction, for example once the final server
        // name is known.
        this.remoteFileName = remoteFileName;
    }
    
}
