package com.enterprisedt.net.ftp;

/**
 * Hears every command sent on the control connection and every reply read.
 */
public interface FTPMessageListener {

    /**
     * Called with each command sent; logReply is called with each reply read.
     */
    void logCommand(String cmd);

    void logReply(String reply);
}
