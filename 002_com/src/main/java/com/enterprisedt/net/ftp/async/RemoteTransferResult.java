package com.enterprisedt.net.ftp.async;

/**
 * The result of a transfer, with the interval at which its progress is reported.
 */
public abstract class RemoteTransferResult extends AsyncResult {

    /** Bytes between progress notifications */
    private long notifyInterval;

    public long getNotifyInterval() {
        return notifyInterval;
    }

    /**
     * The interval is in bytes and stays 0 until this is called.
     */
    public void setNotifyInterval(long notifyInterval) {
        this.notifyInterval = notifyInterval;
    }
}
