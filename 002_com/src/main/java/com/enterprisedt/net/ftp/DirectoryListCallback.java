package com.enterprisedt.net.ftp;

/**
 * Told of each entry of a directory listing as it is read.
 */
public interface DirectoryListCallback {

    void listDirectoryEntry(DirectoryListArgument entry);
}
