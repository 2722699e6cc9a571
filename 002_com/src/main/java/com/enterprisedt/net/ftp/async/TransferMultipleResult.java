package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;

import java.io.FileFilter;
import java.io.IOException;

/**
 *  Encapsulates the result of an asynchronous upload/download of multiple files.
 *
 */
public class TransferMultipleResult extends RemoteTransferResult
{
    
    /**
     * Local directory
     */
    private String localDir;
    
    /**
     * Server directory
     */
    private String remoteDir;
    
    /**
     * Wildcard for filenames
     */
    private String wildcard;
    
    /**
     * Filename filter
     */
    private FileFilter filter;

    /**
     * Recursively download/upload
     */
    private boolean recursive = false;
    
    
    /**
     * Creates a TransferMultipleResult object
     * 
     * @param localDir local directory (full)
     * @param remoteDir remote directory (full)
     * @param wildcard wildcard for filenames
     * @param recursive recursive download/upload
     */
    public TransferMultipleResult(
        String localDir, String remoteDir, String wildcard, boolean recursive) 
    {
        // Only one of wildcard and filter is set per instance; this constructor leaves filter
        // null, so consumers must check which one is present.
        this.localDir = localDir;
        this.remoteDir = remoteDir;
        this.wildcard = wildcard;
        this.recursive = recursive;
    }
    
    /**
     * Creates a TransferMultipleResult object
     * 
     * @param localDir local directory (full)
     * @param remoteDir remote directory (full)
     * @param filter filename filter
     * @param recursive recursive download/upload
     */
    public TransferMultipleResult(
        String localDir, String remoteDir, FileFilter filter, boolean recursive) 
    {
        // This constructor leaves wildcard null; callers selecting files should use the filter
        // when it is non-null.
        this.localDir = localDir;
        this.remoteDir = remoteDir;
        this.filter = filter;
        this.recursive = recursive;
    }

    /**
     * Ends the asynchronous operation.
     * 
     * @throws FTPException
     * @throws IOException
     */
    public void endAsync()
        throws FTPException, IOException
    {
        // Blocks until the transfer finishes and rethrows any failure it recorded, so callers see
        // FTPException or IOException here rather than in the worker.
        endAsyncInternal();
    }

    /**
     * @return the localDir
     */
    public String getLocalDir() {
        return localDir;
    }

    /**
     * @return the remoteDir
     */
    public String getRemoteDir() {
        return remoteDir;
    }

    /**
     * @return the wildcard
     */
    public String getWildcard() {
        return wildcard;
    }

    /**
     * @return the filter
     */
    public FileFilter getFilter() {
        // Null when the wildcard constructor was used.
        return filter;
    }

    /**
     * @return the recursive
     */
    public boolean isRecursive() {
        return recursive;
    }
}
