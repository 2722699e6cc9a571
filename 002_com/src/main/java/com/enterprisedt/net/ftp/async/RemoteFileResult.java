package com.enterprisedt.net.ftp.async;

/**
 * The result of a transfer of one remote file.
 */
public abstract class RemoteFileResult extends RemoteTransferResult {

    /** Remote file name */
    protected String remoteFileName;

    /** True if the transfer was cancelled */
    private boolean cancelled = false;

    public RemoteFileResult(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * This is only a flag. It neither completes the result nor wakes a waiter in endAsync.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
