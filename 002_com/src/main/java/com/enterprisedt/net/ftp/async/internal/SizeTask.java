/*
 * Fetches a remote file's size as a queued task, storing the client's answer in the result before
 * runOperation completes it and calls the caller's callback, if any.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.SizeResult;

/**
 * Gets the size of a remote file.
 */
public class SizeTask extends Task {

    private SizeResult result;

    private AsyncCallback.Size callback;

    public SizeTask(FTPTaskProcessor taskProcessor, SizeResult result, AsyncCallback.Size callback) {
        super(taskProcessor, TaskType.SIZE, result);
        this.result = result;
        this.callback = callback;
    }

    public void run(FTPConnection conn) {
        // setSize runs only when size returns; if size throws, the size stays unset and the error
        // is recorded instead.
        runOperation(conn, client -> result.setSize(client.size(connection.convertPath(result.getRemoteFileName()))),
                callback == null ? null : () -> callback.onSize(result), () -> result.endAsync());
    }
}
