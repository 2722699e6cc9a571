// Stand-in for the SSH stack's per-entry listing callback.
package com.enterprisedt.net.j2ssh.sftp;

public interface DirectoryListCallback {
    /** Told of one directory entry; returns what the FTP library made of it. */
    Object listDirectoryEntry(SftpFile file);
}
