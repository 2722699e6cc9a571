package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ConnectResult;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;

/**
 * Hears the connect tasks of one connect, one for each connection of the pool. When all have
 * finished, it completes the connect's result: connected if every connection is, else failed with
 * the first failure; then it calls the caller's callback.
 */
public class InternalConnectCallback implements AsyncCallback.Connect {

    private static Logger log = Logger.getLogger("InternalConnectCallback");

    private FTPTaskProcessor taskProcessor;

    /** Connect tasks still to finish */
    private int pending;

    /** The context that gets connected */
    private SecureConnectionContext context;

    /** Caller's callback */
    private AsyncCallback.Connect callback;

    /** The connect's result */
    private ConnectResult result;

    /** First failure of a connect task */
    private Throwable failure;

    public InternalConnectCallback(FTPTaskProcessor taskProcessor, int poolSize, SecureConnectionContext context,
            AsyncCallback.Connect callback, ConnectResult result) {
        this.taskProcessor = taskProcessor;
        // Must equal the number of connect tasks started. Fewer would finish early; more would
        // never finish.
        this.pending = poolSize;
        this.context = context;
        this.callback = callback;
        this.result = result;
    }

    public void onConnect(ConnectResult taskResult) throws FTPException, IOException {
        // Only the count and the first failure are locked. Pending reaches zero once, so exactly
        // one caller runs the rest.
        synchronized (this) {
            if (!taskResult.isSuccessful() && failure == null)
                failure = taskResult.getThrowable();
            if (--pending > 0)
                return;
        }
        if (failure == null) {
            log.debug("All connections connected");
            context.setConnected(true);
            // A directory already set on the context is kept. Otherwise the first pooled
            // connection's directory is used.
            if (context.getRemoteDirectory() == null)
                context.setRemoteDirectory(taskProcessor.getPool().getRemoteDirectory());
            taskProcessor.startKeepAlive();
            result.setSuccessful(true);
        }
        else {
            // One failure closes every connection, including those that connected.
            taskProcessor.getPool().disconnect(true);
            result.setThrowable(failure);
        }
        // Marked complete before the callback runs, so the callback sees a finished result.
        result.notifyComplete();
        // The context is attached only while the caller's callback runs.
        result.setLocalContext(context);
        if (callback != null) {
            try {
                callback.onConnect(result);
            }
            catch (Throwable t) {
                // Reported, not thrown, so endAsync below still runs.
                taskProcessor.notifyError(result, t);
            }
        }
        result.setLocalContext(null);
        try {
            // Skipped if the callback already ended the result.
            if (!result.endAsyncCalled())
                result.endAsync();
        }
        catch (Throwable t) {
            taskProcessor.notifyError(result, t);
        }
    }
}
