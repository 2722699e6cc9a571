package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FileTransferInputStream;
import com.enterprisedt.net.ftp.WriteMode;

/**
 * The result of an asynchronous download through a stream: getInputStream() waits until the
 * stream is open.
 */
public class DownloadStreamResult extends TransferFileResult {

    /** Signals that the stream is ready */
    private Object lock = new Object();

    /** Stream to read the download from */
    private FileTransferInputStream inputStream = null;

    /** Why the stream could not be opened */
    private Throwable inputStreamFailure = null;

    public DownloadStreamResult(String remoteFileName) {
        // The bytes are read from the stream rather than written to a local file, so the local
        // name is null.
        super(null, remoteFileName, WriteMode.OVERWRITE);
    }

    public void setInputStream(FileTransferInputStream inputStream) {
        synchronized (lock) {
            this.inputStream = inputStream;
            // Wakes every thread waiting in getInputStream, whichever of stream or failure
            // arrives.
            lock.notifyAll();
        }
    }

    public void setInputStreamFailure(Throwable t) {
        synchronized (lock) {
            this.inputStreamFailure = t;
            lock.notifyAll();
        }
    }

    /**
     * Waits until the stream is open and returns it.
     *
     * @throws Throwable why the stream could not be opened
     */
    public FileTransferInputStream getInputStream() throws Throwable {
        synchronized (lock) {
            // The loop covers wakeups without a notify, and it skips the wait if either value was
            // set first. If both are set, the failure wins. A null stream wakes waiters, but they
            // wait again.
            while (inputStream == null && inputStreamFailure == null)
                lock.wait();
            if (inputStreamFailure != null)
                throw inputStreamFailure;
            return inputStream;
        }
    }
}
