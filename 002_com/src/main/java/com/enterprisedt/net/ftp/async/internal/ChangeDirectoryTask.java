package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ChangeDirectoryResult;

/**
 * Changes the remote directory. The result gets the directory changed into, and so does the
 * connection's context; unless the change was asked for from inside a task thread, the master
 * context takes it too, so that later tasks work there.
 */
public class ChangeDirectoryTask extends Task {

    private ChangeDirectoryResult result;

    private AsyncCallback.ChangeDirectory callback;

    /** Asked for from inside a task thread */
    private boolean inTaskThread;

    public ChangeDirectoryTask(FTPTaskProcessor taskProcessor, ChangeDirectoryResult result,
            AsyncCallback.ChangeDirectory callback, boolean inTaskThread) {
        super(taskProcessor, TaskType.CHANGE_DIRECTORY, result);
        this.result = result;
        this.callback = callback;
        this.inTaskThread = inTaskThread;
    }

    public void run(FTPConnection conn) {
        runOperation(conn, client -> {
                    client.chdir(result.getRemoteDirectory());
                    // The directory is read back with pwd, so the result and the contexts hold the
                    // name the server reports, not the one asked for.
                    String dir = client.pwd();
                    conn.getContext().setRemoteDirectory(dir);
                    result.setRemoteDirectory(dir);
                    // From a task thread only this connection's context moves. The master context
                    // is left alone, so tasks queued later do not follow the change.
                    if (!inTaskThread)
                        taskProcessor.getMasterContext().setRemoteDirectory(dir);
                },
                callback == null ? null : () -> callback.onChangeDirectory(result), () -> result.endAsync());
    }
}
