/*
 * Passes a step to Task.runOperation that asks the server for a file's modification time and
 * stores it in the result. It also passes the callback hook, or null without a callback, and the
 * step that ends the result.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ModifiedTimeResult;

/**
 * Gets the modification time of a remote file.
 */
public class GetModifiedTimeTask extends Task {

    private ModifiedTimeResult result;

    private AsyncCallback.GetModifiedTime callback;

    public GetModifiedTimeTask(FTPTaskProcessor taskProcessor, ModifiedTimeResult result, AsyncCallback.GetModifiedTime callback) {
        super(taskProcessor, TaskType.MODIFIED_TIME, result);
        this.result = result;
        this.callback = callback;
    }

    public void run(FTPConnection conn) {
        // Only the converted path goes to modtime; getRemoteFileName still returns the name as
        // given.
        runOperation(conn, client -> result.setModifiedTime(client.modtime(connection.convertPath(result.getRemoteFileName()))),
                callback == null ? null : () -> callback.onGetModifiedTime(result), () -> result.endAsync());
    }
}
