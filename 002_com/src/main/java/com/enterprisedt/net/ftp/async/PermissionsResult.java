package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

/**
 * The result of an asynchronous change of a remote file's permissions.
 */
public class PermissionsResult extends AsyncResult {

    /** The file */
    private String remoteFileName;

    /** The permissions to set */
    private int permissions;

    public PermissionsResult(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    public int getPermissions() {
        return permissions;
    }

    /**
     * No constructor takes the permissions, so they stay 0 until this is called.
     */
    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public void endAsync() throws FTPException, IOException {
        endAsyncInternal();
    }
}
