package com.enterprisedt.net.ftp;

import java.io.IOException;

/**
 * Reads a download stream of a client made for one URL, and disconnects that client when the
 * stream is closed.
 */
public class ClientClosingInputStream extends FileTransferInputStream {

    private FileTransferInputStream in;

    private SecureFileTransferClient client;

    public ClientClosingInputStream(FileTransferInputStream in, SecureFileTransferClient client) {
        this.in = in;
        this.client = client;
        // Takes the wrapped stream's remote file so this stream reports the same one.
        this.remoteFile = in.remoteFile;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public void close() throws IOException {
        if (closed)
            return;
        // Set first, so a second close returns at once and the client is disconnected no more than
        // once.
        closed = true;
        in.close();
        try {
            client.disconnect();
        }
        catch (FTPException ex) {
            throw new IOException(ex.getMessage());
        }
    }
}
