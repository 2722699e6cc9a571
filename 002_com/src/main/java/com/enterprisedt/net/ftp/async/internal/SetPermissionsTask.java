/*
 * Sets a remote file's permissions as a queued task: run hands runOperation a chmod-style client
 * call built from the result's mode and converted path, and wraps the caller's callback only when
 * one was given.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.PermissionsResult;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;

/**
 * Sets the permissions of a remote file (SFTP only).
 */
public class SetPermissionsTask extends Task {

    private PermissionsResult result;

    private AsyncCallback.SetPermissions callback;

    public SetPermissionsTask(FTPTaskProcessor taskProcessor, PermissionsResult result, AsyncCallback.SetPermissions callback) {
        super(taskProcessor, TaskType.PERMISSIONS, result);
        this.result = result;
        this.callback = callback;
    }

    public void run(FTPConnection conn) {
        // The cast needs an SFTP client; with any other client the ClassCastException is caught by
        // runOperation and recorded as the task's failure.
        runOperation(conn, client -> ((SSHFTPClient)client).changeMode(result.getPermissions(), connection.convertPath(result.getRemoteFileName())),
                callback == null ? null : () -> callback.onSetPermissions(result), () -> result.endAsync());
    }
}
