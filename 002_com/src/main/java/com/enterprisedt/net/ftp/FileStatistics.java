package com.enterprisedt.net.ftp;

/**
 * Statistics of the files that a client's connections transfer, as handed out by
 * SecureFileTransferClient.getStatistics().
 */
public class FileStatistics {
}
