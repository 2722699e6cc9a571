package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.internal.FTPDataSocket;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a remote file (STOR) over a data connection. Closing the stream ends the transfer
 * and reads the server's reply, which the client's getLastReply() then gives.
 */
public class FTPOutputStream extends FileTransferOutputStream {

    private final FTPClient client;
    private final FTPDataSocket data;
    private final OutputStream out;
    private FTPProgressMonitorEx monitor;
    private long monitorInterval;
    private long count = 0;
    private long lastReported = 0;

    /**
     * Starts the upload of remoteFile.
     *
     * @throws FTPException if the server refuses STOR
     */
    public FTPOutputStream(FTPClient client, String remoteFile) throws IOException, FTPException {
        this(client, remoteFile, false);
    }

    /**
     * Starts the upload of remoteFile, appending to it (APPE) if append is set.
     *
     * @throws FTPException if the server refuses the command
     */
    public FTPOutputStream(FTPClient client, String remoteFile, boolean append) throws IOException, FTPException {
        this.client = client;
        this.remoteFile = remoteFile;
        // APPE adds to the end of the remote file; STOR replaces it. Sending it here means
        // creating the stream starts the upload.
        data = client.openTransfer((append ? "APPE " : "STOR ") + remoteFile);
        out = new BufferedOutputStream(data.getOutputStream(), client.getNetworkBufferSize());
    }

    /**
     * Sets a monitor that hears the start, every interval bytes, and the completion.
     */
    public void setMonitor(FTPProgressMonitorEx monitor, long interval) {
        this.monitor = monitor;
        this.monitorInterval = interval;
        monitor.transferStarted(TransferDirection.UPLOAD, remoteFile);
    }

    public void write(int b) throws IOException {
        // Only the low eight bits of b are written.
        write(new byte[] {(byte)b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (closed)
            throw new IOException("Stream closed");
        if (client.isTransferCancelled())
            throw new IOException("Transfer cancelled");
        out.write(b, off, len);
        // Counted as soon as the bytes enter the buffer, so progress can run ahead of what has
        // reached the network.
        count += len;
        // Same rule as the download: a report once at least interval bytes have passed since the
        // last one.
        if (monitor != null && count - lastReported >= monitorInterval) {
            lastReported = count;
            monitor.bytesTransferred(count);
        }
    }

    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Ends the upload and reads the server's reply.
     *
     * @throws IOException if the server does not confirm the transfer
     */
    public void close() throws IOException {
        if (closed)
            return;
        // Set before the flush, so a flush that throws still leaves the stream closed and a second
        // close does nothing.
        closed = true;
        FTPReply reply;
        try {
            // On cancel the buffered bytes are dropped rather than sent. The transfer is still
            // ended and its reply read.
            if (!client.isTransferCancelled())
                out.flush();
        } finally {
            // The nested finally blocks close the data socket and read the server's reply even
            // when the flush or the socket close throws.
            try {
                data.close();
            } finally {
                reply = client.closeTransfer();
            }
        }
        // Any reply code not starting with 2 is a failure. The raw reply, all lines, becomes the
        // message.
        if (!reply.getReplyCode().startsWith("2"))
            throw new IOException(reply.getRawReply());
        if (monitor != null) {
            monitor.bytesTransferred(count);
            monitor.transferComplete(TransferDirection.UPLOAD, remoteFile);
        }
    }
}
