// Stand-in for the SSH stack's stream into an open remote file.
package com.enterprisedt.net.j2ssh.sftp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an open remote file from its start, or from its end when appending; closing it closes
 * the file. Writes go one at a time (the parallel mode asks for no more).
 */
public class SftpFileOutputStream extends OutputStream {
    private final SftpFile file;
    private long position;

    public SftpFileOutputStream(boolean parallel, SftpFile file) {
        this(parallel, file, false);
    }

    public SftpFileOutputStream(boolean parallel, SftpFile file, boolean append) {
        this.file = file;
        this.position = append ? file.getAttributes().getSize().longValue() : 0;
    }

    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        file.sftp.write(file.handle, position, b, off, len);
        position += len;
    }

    public void close() throws IOException {
        file.close();
    }
}
