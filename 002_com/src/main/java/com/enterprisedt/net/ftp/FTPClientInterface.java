package com.enterprisedt.net.ftp;

import java.io.IOException;
import java.text.ParseException;

/**
 * What the FTP, FTPS and SFTP clients have in common.
 */
public interface FTPClientInterface {

    String getId();

    void chdir(String dir) throws IOException, FTPException;

    String pwd() throws IOException, FTPException;

    String[] dir(String dirname, boolean full) throws IOException, FTPException;

    FTPFile[] dirDetails(String dirname) throws IOException, FTPException, ParseException;

    void cancelTransfer();

    void dirDetails(String dirname, DirectoryListCallback lister) throws IOException, FTPException, ParseException;
}
