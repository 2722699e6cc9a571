// Stand-in for the SSH stack's remote file: path, attributes and, while open, its handle.
package com.enterprisedt.net.j2ssh.sftp;

import java.io.IOException;

public class SftpFile {
    private final String absolutePath;
    private FileAttributes attrs;
    final SftpSubsystemClient sftp;
    byte[] handle;
    String longname;

    public SftpFile(String absolutePath, FileAttributes attrs) {
        this(absolutePath, attrs, null);
    }

    public SftpFile(String absolutePath, FileAttributes attrs, SftpSubsystemClient sftp) {
        this.absolutePath = absolutePath;
        this.attrs = attrs;
        this.sftp = sftp;
    }

    public String getAbsolutePath() { return absolutePath; }

    public String getFilename() {
        int i = absolutePath.lastIndexOf('/');
        return (i < 0 || absolutePath.length() == 1) ? absolutePath : absolutePath.substring(i + 1);
    }

    public FileAttributes getAttributes() { return attrs; }

    void setAttributes(FileAttributes attrs) { this.attrs = attrs; }

    /** The server's "ls -l" line for a listed entry, else the file name. */
    public String getLongname() { return longname != null ? longname : getFilename(); }

    public byte[] getHandle() { return handle; }

    public boolean isDirectory() { return attrs != null && attrs.isDirectory(); }

    public boolean isFile() { return attrs != null && attrs.isFile(); }

    /** Closes the file's handle if it is open. */
    public void close() throws IOException {
        if (handle != null && sftp != null)
            sftp.closeHandle(handle);
        handle = null;
    }
}
