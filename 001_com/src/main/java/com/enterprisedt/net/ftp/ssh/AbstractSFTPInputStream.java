package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPProgressMonitor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the SFTP download streams: opens the remote file on the first read (from the offset
 * of a pending resume) and reports progress to the client's monitor.
 */
abstract class AbstractSFTPInputStream extends InputStream {

    protected SSHFTPClient client;

    protected String path;

    /** the remote file's stream, open once started */
    protected InputStream in;

    /** bytes delivered */
    protected long pos = 0;

    /** bytes delivered since the monitor was last told */
    protected long monitorCount = 0;

    protected boolean started = false;

    AbstractSFTPInputStream(SSHFTPClient client, String path) {
        this.client = client;
        this.path = path;
    }

    /**
     * Opens the remote file and then skips the offset from takeResumeOffset, so the first byte
     * delivered is the one at that offset.
     */
    protected void start() throws IOException {
        try {
            in = client.getSftpClient().getInputStream(path);
        } catch (FTPException e) {
            throw new IOException(e.getMessage());
        }
        long offset = client.takeResumeOffset();
        long remaining = offset;
        // skip may return 0 before the end of the file, so a single read decides: end of file
        // stops the loop, otherwise that byte counts as skipped. An offset past the end leaves the
        // stream at its end without error.
        while (remaining > 0) {
            long n = in.skip(remaining);
            if (n <= 0) {
                if (in.read() < 0)
                    break;
                n = 1;
            }
            remaining -= n;
        }
        // Set only after the open and the skip succeeded.
        started = true;
    }

    /**
     * Tells the client's progress monitor the bytes so far once its interval has passed.
     */
    protected void checkMonitor() {
        FTPProgressMonitor monitor = client.getProgressMonitor();
        if (monitor != null && monitorCount >= client.getMonitorInterval()) {
            monitor.bytesTransferred(pos);
            monitorCount = 0;
        }
    }

    public void close() throws IOException {
        if (in != null)
            in.close();
    }
}
