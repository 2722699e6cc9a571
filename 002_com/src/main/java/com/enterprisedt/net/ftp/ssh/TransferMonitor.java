package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.j2ssh.FileTransferProgress;

/**
 * Transfer monitor that accommodates cancellation.
 * <p>
 *
 * Client code should not need to use it unless it uses a number of
 * different transport methods, and requires a single way of
 * cancelling an ongoing transfer.
 */
class TransferMonitor
    implements FileTransferProgress {

    private static final int DEFAULT_THRESHOLD = 65535;

    private long threshold = DEFAULT_THRESHOLD;
    private long lastReported = 0;
    private FTPProgressMonitor monitor;
    private boolean cancelled = false;

    public FTPProgressMonitor getMonitor() {
        return monitor;
    }

    public void setMonitor(FTPProgressMonitor monitor) {
        this.monitor = monitor;
    }

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public void started(long bytesToTransfer, String remote) {
        // Resets the baseline so each new transfer counts from zero.
        lastReported = 0;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized void cancel() {
        cancelled = true;
    }

    public synchronized void unCancel() {
        cancelled = false;
    }

    public void progressed(long bytes) {
        // Reports only once at least threshold bytes have passed since the last report. With the
        // default 65535, calls at 40000 and 70000 report only 70000, and the next report comes no
        // earlier than 135535. With no monitor set, nothing is reported.
        if(monitor != null && bytes - lastReported >= threshold) {
            monitor.bytesTransferred(bytes);
            lastReported = bytes;
        }
    }

    public void completed() {
        lastReported = 0;
    }
}
