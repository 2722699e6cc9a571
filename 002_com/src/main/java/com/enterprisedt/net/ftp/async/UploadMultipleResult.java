package com.enterprisedt.net.ftp.async;

import java.io.FileFilter;

/**
 *  Extends TransferMultipleResult for uploads of multiple files.
 *
 */
public class UploadMultipleResult extends TransferMultipleResult
{

    /**
     * Creates an UploadMultipleResult object
     * 
     * @param localDir local directory (full)
     * @param remoteDir remote directory (full)
     * @param wildcard wildcard for filenames
     * @param recursive recursive upload
     */
    public UploadMultipleResult(
        String localDir, String remoteDir, String wildcard, boolean recursive) 
    {
        // Directories and matching rules are handled by TransferMultipleResult; this subclass only
        // marks the direction as upload.
        super(localDir, remoteDir, wildcard, recursive);
    }

    /**
     * Creates an UploadMultipleResult object
     * 
     * @param localDir local directory (full)
     * @param remoteDir remote directory (full)
     * @param filter filename filter
     * @param recursive recursive upload
     */
    public UploadMultipleResult(
        String localDir, String remoteDir, FileFilter filter, boolean recursive) 
    {
        // Same as the wildcard form, but selection uses a FileFilter and the wildcard stays null.
        super(localDir, remoteDir, filter, recursive);
    }
    
}
