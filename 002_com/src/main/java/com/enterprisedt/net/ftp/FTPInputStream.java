package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.internal.FTPDataSocket;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a remote file (RETR) over a data connection. Closing the stream ends the transfer and
 * reads the server's reply.
 */
public class FTPInputStream extends FileTransferInputStream {

    private final FTPClient client;
    private final FTPDataSocket data;
    private final InputStream in;
    private FTPProgressMonitorEx monitor;
    private long monitorInterval;
    private long count = 0;
    private long lastReported = 0;

    /**
     * Starts the download of remoteFile.
     *
     * @throws FTPException if the server refuses RETR
     */
    public FTPInputStream(FTPClient client, String remoteFile) throws IOException, FTPException {
        this.client = client;
        this.remoteFile = remoteFile;
        // RETR is sent here, so creating the stream starts the download. A refusal throws before
        // the stream exists.
        data = client.openTransfer("RETR " + remoteFile);
        in = new BufferedInputStream(data.getInputStream(), client.getNetworkBufferSize());
    }

    /**
     * Sets a monitor that hears the start, every interval bytes, and the completion.
     */
    public void setMonitor(FTPProgressMonitorEx monitor, long interval) {
        this.monitor = monitor;
        this.monitorInterval = interval;
        // transferStarted fires when the monitor is set, not when RETR was sent. Set the monitor
        // before the first read so the start comes ahead of any byte count.
        monitor.transferStarted(TransferDirection.DOWNLOAD, remoteFile);
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masking with 0xff turns the signed byte into 0..255, so a byte of value -1 is not taken
        // for end of stream.
        return read(b, 0, 1) < 0 ? -1 : (b[0] & 0xff);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (closed)
            throw new IOException("Stream closed");
        // Cancellation is checked on every read. A cancel shows up at the next read as an
        // IOException.
        if (client.isTransferCancelled())
            throw new IOException("Transfer cancelled");
        int n = in.read(b, off, len);
        if (n > 0) {
            count += n;
            // Reports once at least interval bytes have passed since the last report. Example:
            // with an interval of 1000 and reads of 600, reports come at 1200 and 2400. An
            // interval of 0 reports on every read.
            if (monitor != null && count - lastReported >= monitorInterval) {
                lastReported = count;
                monitor.bytesTransferred(count);
            }
        }
        return n;
    }

    /**
     * Ends the download and reads the server's reply.
     *
     * @throws IOException if the server does not confirm the transfer
     */
    public void close() throws IOException {
        if (closed)
            return;
        // Set before anything can throw, so a second close returns at once even if this one fails.
        closed = true;
        data.close();
        FTPReply reply = client.closeTransfer();
        // Any code not starting with 2 is a failure. All lines of the reply become the message,
        // and the monitor hears no completion.
        if (!reply.getReplyCode().startsWith("2"))
            throw new IOException(reply.getRawReply());
        if (monitor != null) {
            monitor.bytesTransferred(count);
            monitor.transferComplete(TransferDirection.DOWNLOAD, remoteFile);
        }
    }
}
