package com.enterprisedt.net.ftp;

import java.io.IOException;

/**
 * Writes an upload stream of a client made for one URL, and disconnects that client when the
 * stream is closed.
 */
public class ClientClosingOutputStream extends FileTransferOutputStream {

    private FileTransferOutputStream out;

    private SecureFileTransferClient client;

    public ClientClosingOutputStream(FileTransferOutputStream out, SecureFileTransferClient client) {
        this.out = out;
        this.client = client;
        this.remoteFile = out.remoteFile;
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void close() throws IOException {
        if (closed)
            return;
        closed = true;
        out.close();
        try {
            client.disconnect();
        }
        catch (FTPException ex) {
            throw new IOException(ex.getMessage());
        }
    }
}
