/*
 * Sets a remote file's modification time as a queued task: run hands runOperation one client call
 * built from the result's file name and time, and wraps the caller's callback only when one was
 * given.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ModifiedTimeResult;

/**
 * Sets the modification time of a remote file.
 */
public class SetModifiedTimeTask extends Task {

    private ModifiedTimeResult result;

    private AsyncCallback.SetModifiedTime callback;

    public SetModifiedTimeTask(FTPTaskProcessor taskProcessor, ModifiedTimeResult result, AsyncCallback.SetModifiedTime callback) {
        super(taskProcessor, TaskType.MODIFIED_TIME, result);
        this.result = result;
        this.callback = callback;
    }

    public void run(FTPConnection conn) {
        // The path is converted inside the lambda because connection is only bound to conn once
        // runOperation has configured it.
        runOperation(conn, client -> client.setModTime(connection.convertPath(result.getRemoteFileName()), result.getModifiedTime()),
                callback == null ? null : () -> callback.onSetModifiedTime(result), () -> result.endAsync());
    }
}
