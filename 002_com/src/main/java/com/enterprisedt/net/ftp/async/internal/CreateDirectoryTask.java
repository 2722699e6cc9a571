/*
 * Passes a mkdir step to Task.runOperation. It also passes the callback hook, or null when no
 * callback was given, and the step that ends the result.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.CreateDirectoryResult;

/**
 * Creates a remote directory.
 */
public class CreateDirectoryTask extends Task {

    private CreateDirectoryResult result;

    private AsyncCallback.CreateDirectory callback;

    public CreateDirectoryTask(FTPTaskProcessor taskProcessor, CreateDirectoryResult result, AsyncCallback.CreateDirectory callback) {
        super(taskProcessor, TaskType.CREATE_DIRECTORY, result);
        this.result = result;
        this.callback = callback;
    }

    public void run(FTPConnection conn) {
        // The name is mapped through the connection's convertPath before mkdir, while the result
        // keeps the name as the caller gave it.
        runOperation(conn, client -> client.mkdir(connection.convertPath(result.getRemoteDirectory())),
                callback == null ? null : () -> callback.onCreateDirectory(result), () -> result.endAsync());
    }
}
