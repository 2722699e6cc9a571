package com.enterprisedt.net.ftp;

/**
 * One directory entry handed to a DirectoryListCallback.
 */
public class DirectoryListArgument {

    private final FTPFile entry;

    public DirectoryListArgument(FTPFile entry) {
        this.entry = entry;
    }

    public FTPFile getEntry() {
        return entry;
    }
}
