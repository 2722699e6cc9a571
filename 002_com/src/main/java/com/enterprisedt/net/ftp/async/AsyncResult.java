package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.AsyncFileTransferClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.async.internal.SecureConnectionContext;

import java.io.IOException;

/**
 * The result of an asynchronous operation. The task that runs the operation records its outcome
 * and calls notifyComplete(); endAsync() in the subclasses waits for that and rethrows a failure.
 */
public abstract class AsyncResult {

    /** Caller's object, handed back with the result */
    private Object tag;

    /** Client that started the operation (may be null) */
    private AsyncFileTransferClient client;

    /** Context of the connection, set while a callback runs */
    private SecureConnectionContext localContext;

    /** True once the operation has succeeded */
    private boolean successful = false;

    /** Failure of the operation, if any */
    private Throwable throwable;

    /** True once the operation has finished, successfully or not */
    private boolean completed = false;

    /** True once endAsync has been called */
    private boolean endAsyncCalled = false;

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public AsyncFileTransferClient getClient() {
        return client;
    }

    public void setClient(AsyncFileTransferClient client) {
        this.client = client;
    }

    public SecureConnectionContext getLocalContext() {
        return localContext;
    }

    public void setLocalContext(SecureConnectionContext localContext) {
        this.localContext = localContext;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    /**
     * Is the operation finished?
     */
    public synchronized boolean isCompleted() {
        return completed;
    }

    /**
     * Marks the operation finished and wakes whoever waits in endAsync.
     */
    public synchronized void notifyComplete() {
        // The flag is set before notifyAll. A waiter that wakes then sees it and leaves its loop;
        // a waiter woken without the flag set just waits again.
        completed = true;
        notifyAll();
    }

    /**
     * Has endAsync been called?
     */
    public synchronized boolean endAsyncCalled() {
        return endAsyncCalled;
    }

    /**
     * Waits until the operation is finished, then rethrows its failure, if any.
     */
    protected void endAsyncInternal() throws FTPException, IOException {
        synchronized (this) {
            // This is recorded before the wait, so endAsyncCalled() turns true as soon as a caller
            // starts waiting, even if the operation has not finished.
            endAsyncCalled = true;
            // A loop rather than one wait, because wait() may return without a notify. If
            // notifyComplete ran before endAsync, no wait happens at all.
            while (!completed) {
                try {
                    wait();
                }
                catch (InterruptedException ex) {
                    // An interrupt ends the wait as an FTPException, so the caller sees it like
                    // any other failure of the operation.
                    throw new FTPException("Interrupted waiting for the operation to complete");
                }
            }
        }
        // Each failure is rethrown as its own type where the signature allows it. Any other
        // Throwable is wrapped in an FTPException that keeps only its message. If no failure was
        // recorded, this returns normally.
        if (throwable instanceof FTPException)
            throw (FTPException)throwable;
        if (throwable instanceof IOException)
            throw (IOException)throwable;
        if (throwable instanceof RuntimeException)
            throw (RuntimeException)throwable;
        if (throwable instanceof Error)
            throw (Error)throwable;
        if (throwable != null)
            throw new FTPException(throwable.getMessage());
    }
}
