/*
 * Passes a step to Task.runOperation that asks the server for its system type and stores the reply
 * in the result, together with the callback hook, or null, and the step that ends the result.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.GetSystemTypeResult;

/**
 * Gets the server's system type.
 */
public class GetSystemTypeTask extends Task {

    private GetSystemTypeResult result;

    private AsyncCallback.GetSystemType callback;

    public GetSystemTypeTask(FTPTaskProcessor taskProcessor, GetSystemTypeResult result, AsyncCallback.GetSystemType callback) {
        super(taskProcessor, TaskType.SYSTEM_TYPE, result);
        this.result = result;
        this.callback = callback;
    }

    public void run(FTPConnection conn) {
        // Takes no path, so unlike the file tasks it needs no convertPath.
        runOperation(conn, client -> result.setSystemType(client.system()),
                callback == null ? null : () -> callback.onGetSystemType(result), () -> result.endAsync());
    }
}
