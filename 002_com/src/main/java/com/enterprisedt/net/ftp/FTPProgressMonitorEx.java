package com.enterprisedt.net.ftp;

/**
 * A progress monitor that also hears when a transfer starts and completes.
 */
public interface FTPProgressMonitorEx extends FTPProgressMonitor {

    /**
     * Called once, when the monitor is set on a transfer stream.
     */
    void transferStarted(TransferDirection direction, String remoteFile);

    /**
     * Called only after close has read a reply whose code starts with 2.
     */
    void transferComplete(TransferDirection direction, String remoteFile);
}
