/*
 * Converts each SFTP directory entry into an FTPFile and passes it to a client-side directory
 * listing callback. The SFTP layer calls listDirectoryEntry once per entry. That method copies the
 * entry's fields into an FTPFile, wraps it in a DirectoryListArgument and hands it to the wrapped
 * callback.
 */
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.DirectoryListArgument;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.j2ssh.sftp.DirectoryListCallback;
import com.enterprisedt.net.j2ssh.sftp.FileAttributes;
import com.enterprisedt.net.j2ssh.sftp.SftpFile;

import java.util.Date;

/**
 * Adapts FTPClient DirectoryListCallback to DirectoryListCallback
 */
class DirectoryListCallbackAdapter implements DirectoryListCallback {

    /**
     * The wrapped callback is called without a null check, so it must be non-null.
     */
    private com.enterprisedt.net.ftp.DirectoryListCallback callback;

    /**
     * Constructor
     *
     * @param callback the ftp callback
     */
    DirectoryListCallbackAdapter(com.enterprisedt.net.ftp.DirectoryListCallback callback) {
        this.callback = callback;
    }

    /**
     * {@inheritDoc}
     */
    public DirectoryListArgument listDirectoryEntry(SftpFile file) {
        FileAttributes attrs = file.getAttributes();
        // Attribute times are whole seconds, but Date takes milliseconds, so 1500 seconds becomes
        // 1,500,000 ms.
        Date lastModified = new Date(attrs.getModifiedTime().longValue()*1000);
        FTPFile ftpFile = new FTPFile(file.getLongname(), file.getFilename(),
                attrs.getSize().longValue(), attrs.isDirectory(), lastModified);
        // Owner and group are stored as numeric ID strings, not names.
        ftpFile.setOwner(attrs.getUID().toString());
        ftpFile.setGroup(attrs.getGID().toString());
        ftpFile.setPath(file.getAbsolutePath());
        ftpFile.setPermissions(attrs.getPermissionsString());
        ftpFile.setLink(attrs.isLink());

        DirectoryListArgument arg = new DirectoryListArgument(ftpFile);
        callback.listDirectoryEntry(arg);
        // The same object passed to the wrapped callback is returned, so anything the callback set
        // on it reaches the SFTP layer.
        return arg;
    }
}
