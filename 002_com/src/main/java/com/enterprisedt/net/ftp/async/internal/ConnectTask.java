package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ConnectResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.util.debug.Logger;

/**
 * Connects and logs in one connection of the pool, in the way of its protocol; then sets the
 * transfer type and goes to the initial remote directory. The connection's context gets the
 * directory it is in.
 */
public abstract class ConnectTask extends Task {

    private static Logger log = Logger.getLogger("ConnectTask");

    private ConnectResult result;

    private AsyncCallback.Connect callback;

    public ConnectTask(FTPTaskProcessor taskProcessor, ConnectResult result, AsyncCallback.Connect callback) {
        super(taskProcessor, TaskType.a, result);
        this.result = result;
        this.callback = callback;
    }

    /**
     * Connects and logs in the client with the task's settings.
     */
    protected abstract void connect(ProFTPClientInterface client, SecureConnectionContext context) throws Exception;

    public void run(FTPConnection conn) {
        setState(TaskState.RUNNING_STATE);
        try {
            // Stored before anything can fail, so the task's connection field points at this
            // connection even when the run ends in the catch below.
            connection = conn;
            SecureConnectionContext context = getContext();
            ProFTPClientInterface client = conn.getClient();
            client.setRemoteHost(context.getRemoteHost());
            // A port of zero or less leaves the client's own default port. The context starts at
            // 0.
            if (context.getRemotePort() > 0)
                client.setRemotePort(context.getRemotePort());
            client.setTimeout(context.getTimeout());
            // The protocol subclass logs in. Setting the transfer type and changing directory come
            // only after login.
            connect(client, context);
            client.setType(context.getContentType());
            if (context.getInitialRemoteDirectory() != null)
                client.chdir(context.getInitialRemoteDirectory());
            // Records the directory pwd reports, not the one asked for, so the connection's
            // context is set even when no initial directory is given.
            conn.getContext().setRemoteDirectory(client.pwd());
            conn.setLastUsedTime(System.currentTimeMillis());
            result.setSuccessful(true);
            setState(TaskState.COMPLETED_SUCCESS_STATE);
        }
        catch (Throwable t) {
            log.error(toString() + " failed", t);
            // A connection that failed to connect is removed and closed, so no later task gets it.
            // Tasks waiting on the pool are woken.
            taskProcessor.getPool().clearConnection(conn);
            result.setThrowable(t);
            setState(TaskState.COMPLETED_FAILURE_STATE);
        }
        // Runs on success and on failure alike. With no callback, only endAsync is handed on.
        complete(callback == null ? null : () -> callback.onConnect(result), () -> result.endAsync());
    }

    /**
     * A connect that fails before it runs (no connection could be made) still completes and tells
     * its callback.
     */
    public void setFailed(Throwable t) {
        super.setFailed(t);
        // Uses the same completion as run(), so the caller's callback hears of the failure either
        // way.
        complete(callback == null ? null : () -> callback.onConnect(result), () -> result.endAsync());
    }
}
