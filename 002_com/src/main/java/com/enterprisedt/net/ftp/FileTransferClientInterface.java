package com.enterprisedt.net.ftp;

/**
 * The high-level file transfer client, whatever the protocol; SecureFileTransferClient implements
 * it.
 */
public interface FileTransferClientInterface {
}
