package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.WriteMode;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;

/**
 *  Extends RemoteFileResult with additional properties pertaining
 *  to uploads of a byte array.
 *
 */
public class UploadByteArrayResult extends RemoteFileResult {

    /**
     *  Logging object
     */
    private static Logger log = Logger.getLogger(
        UploadByteArrayResult.class.getSimpleName());
    
    /**
     * Upload mode
     */
    private WriteMode writeMode;
    
    /**
     * Local bytes to upload
     */
    private byte[] localBytes;
    
    
    /**
     * Creates an UploadByteArrayResult object
     * 
     * @param localBytes local bytes to upload
     * @param remoteFileName remote filename (full)
     * @param writeMode upload mode
     */
    public UploadByteArrayResult(byte[] localBytes, String remoteFileName, WriteMode writeMode) {
        // The remote name is held by the superclass; this class adds only the bytes and the write
        // mode.
        super(remoteFileName);
        this.writeMode = writeMode;
        // The array is stored as given, not copied, so changes the caller makes before the upload
        // runs are what gets sent.
        this.localBytes = localBytes;
    }

    /**
     * @return the writeMode
     */
    public WriteMode getWriteMode() 
    {
        return writeMode;
    }
    
    /**
     * @return the local bytes 
     */
    public byte[] getLocalBytes() 
    {
        // Returns the same array that was passed in, not a copy.
        return localBytes;
    }
    
    /**
     * Ends the asynchronous operation.
     * 
     * @throws IOException
     * @throws FTPException
     */
    public void endAsync() 
        throws IOException, FTPException
    {
        // Waits for the upload to complete and surfaces any recorded failure to the caller.
        endAsyncInternal();
    }
}
