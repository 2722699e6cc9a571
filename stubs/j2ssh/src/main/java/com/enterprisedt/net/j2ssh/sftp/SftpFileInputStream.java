// Stand-in for the SSH stack's stream over an open remote file.
package com.enterprisedt.net.j2ssh.sftp;

import java.io.IOException;
import java.io.InputStream;

/** Reads an open remote file from its start; closing it closes the file. */
public class SftpFileInputStream extends InputStream {
    private final SftpFile file;
    private long position = 0;

    public SftpFileInputStream(SftpFile file) {
        this.file = file;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n < 0 ? -1 : b[0] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        int n = file.sftp.read(file.handle, position, b, off, len);
        if (n > 0)
            position += n;
        return n;
    }

    public long skip(long n) {
        position += Math.max(0, n);
        return Math.max(0, n);
    }

    public void close() throws IOException {
        file.close();
    }
}
