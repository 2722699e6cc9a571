package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

import java.io.FileFilter;

/**
 * The result of an asynchronous deletion of the remote files that match a wildcard or a filter.
 */
public class DeleteMultipleFilesResult extends AsyncResult {

    /** Directory to delete in (null: the current one) */
    private String remoteDirectory;

    /** Wildcard of the files to delete */
    private String wildcard;

    /** Filter of the files to delete */
    private FileFilter filter;

    /** Delete in subdirectories too */
    private boolean recursive = false;

    /**
     * The wildcard form leaves the directory null (the current one) and the filter null, and it is
     * not recursive.
     */
    public DeleteMultipleFilesResult(String wildcard) {
        this.wildcard = wildcard;
    }

    /**
     * Each constructor sets exactly one of wildcard and filter, so the other one is always null.
     */
    public DeleteMultipleFilesResult(FileFilter filter) {
        this.filter = filter;
    }

    /**
     * A null remoteDirectory here means the current directory, as in the one-argument forms.
     */
    public DeleteMultipleFilesResult(String remoteDirectory, String wildcard, boolean recursive) {
        this.remoteDirectory = remoteDirectory;
        this.wildcard = wildcard;
        this.recursive = recursive;
    }

    public DeleteMultipleFilesResult(String remoteDirectory, FileFilter filter, boolean recursive) {
        this.remoteDirectory = remoteDirectory;
        this.filter = filter;
        this.recursive = recursive;
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public String getWildcard() {
        return wildcard;
    }

    public FileFilter getFilter() {
        return filter;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void endAsync() throws FTPException, IOException {
        endAsyncInternal();
    }
}
