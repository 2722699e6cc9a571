package com.enterprisedt.net.ftp;

/**
 * Hears about the transfers of a connection. Each method is given the id of the client that does
 * the transfer. The methods do nothing here: a listener overrides those it wants.
 */
public class EventListener {

    public void uploadStarted(String connId, String remoteFilename) {
    }

    public void uploadCompleted(String connId, String remoteFilename) {
    }

    public void downloadStarted(String connId, String remoteFilename) {
    }

    public void downloadCompleted(String connId, String remoteFilename) {
    }

    public void bytesTransferred(String connId, String remoteFilename, long bytes) {
    }
}
