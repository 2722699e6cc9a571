package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.FTPClientInterface;

/**
 * The client interface of the secure (FTPS and SFTP) clients.
 */
public interface ProFTPClientInterface extends FTPClientInterface {
}
