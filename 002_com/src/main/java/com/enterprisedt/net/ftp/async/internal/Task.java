package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.async.AsyncResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;

/**
 * A unit of work that a worker thread of the FTPTaskProcessor runs on a connection. Each task
 * records its outcome in its result.
 */
public abstract class Task {

    private static Logger log = Logger.getLogger("Task");

    /** Source of task ids */
    private static int idCount = 0;

    /** This task's id */
    private int id;

    /** The kind of task */
    private TaskType taskType;

    /** Where the outcome goes */
    private AsyncResult result;

    /** The state of the task */
    private TaskState state = TaskState.PENDING_STATE;

    /** The connection settings the task runs with (a clone) */
    private SecureConnectionContext context;

    /** Told when the task has run */
    private TaskCallback taskCallback;

    /** The processor that runs the task */
    protected FTPTaskProcessor taskProcessor;

    /** The connection the task runs on */
    protected FTPConnection connection;

    public Task(FTPTaskProcessor taskProcessor, TaskType taskType, AsyncResult result) {
        synchronized (Task.class) {
            // idCount is static, so locking the class keeps two threads from taking the same id.
            // After Integer.MAX_VALUE tasks the count wraps to negative ids.
            id = ++idCount;
        }
        this.taskProcessor = taskProcessor;
        this.taskType = taskType;
        this.result = result;
    }

    /**
     * Runs the task on a connection.
     */
    public abstract void run(FTPConnection conn);

    /**
     * Cancels the task: one that is still pending is discarded. A running task can't be stopped
     * here.
     *
     * @return true if the task will not run
     */
    public synchronized boolean cancel() {
        // Only a pending task can be cancelled here. Subclasses that can stop a running transfer
        // override this.
        if (state.equals(TaskState.PENDING_STATE)) {
            state = TaskState.DISCARDED_STATE;
            return true;
        }
        return false;
    }

    /**
     * Gets the connection ready for the task: the task's listener, and the remote directory that
     * the task's context is in.
     */
    protected void configureConnection(FTPConnection conn) throws IOException, FTPException {
        connection = conn;
        conn.setListener(taskProcessor.getPool().getListener());
        // setContext must have been called before the task runs. With a null context this throws,
        // and runOperation records the exception as the task's failure.
        if (context.getRemoteDirectory() != null)
            conn.setDirectory(context.getRemoteDirectory());
    }

    /**
     * Takes the free connections of the pool into the task's remote directory as well.
     */
    protected void configureFreeConnRemoteDirs() throws IOException, FTPException {
        if (context.getRemoteDirectory() != null)
            taskProcessor.getPool().setFreeConnectionsDirectory(context.getRemoteDirectory());
    }

    public int getId() {
        return id;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public AsyncResult getResult() {
        return result;
    }

    public synchronized TaskState getState() {
        return state;
    }

    public synchronized void setState(TaskState state) {
        this.state = state;
    }

    public SecureConnectionContext getContext() {
        return context;
    }

    public void setContext(SecureConnectionContext context) {
        this.context = context;
    }

    public TaskCallback getTaskCallback() {
        return taskCallback;
    }

    public void setTaskCallback(TaskCallback taskCallback) {
        this.taskCallback = taskCallback;
    }

    /**
     * Records that the task failed before it could run, and completes its result.
     */
    public void setFailed(Throwable t) {
        // This path completes the result but calls no caller callback.
        log.error("Task " + id + " failed", t);
        setState(TaskState.COMPLETED_FAILURE_STATE);
        result.setThrowable(t);
        result.notifyComplete();
    }

    public String toString() {
        return id + ":" + taskType.getName();
    }

    /**
     * What a task does with the client of its connection.
     */
    protected interface Operation {
        void run(ProFTPClientInterface client) throws Exception;
    }

    /**
     * A call on the result or on the caller's callback.
     */
    protected interface Call {
        void call() throws Exception;
    }

    /**
     * Runs an operation as every task does: on the configured connection unless the task was
     * cancelled, recording success or failure in the result, then completing the result, calling
     * the caller's callback (if any) and ending the result unless the caller has. Exceptions
     * from the callback and the end go to the error listeners.
     *
     * @param conn the connection
     * @param operation what the task does
     * @param callback calls the caller's callback, or null
     * @param endAsync calls the result's endAsync
     */
    protected void runOperation(FTPConnection conn, Operation operation, Call callback, Call endAsync) {
        // The state is set before the connection is configured, so a cancel during configuration
        // finds the task running and can interrupt it.
        setState(TaskState.RUNNING_STATE);
        try {
            configureConnection(conn);
            // A SingleTransferTask cancelled meanwhile is INTERRUPTED. Its operation is skipped,
            // and the result completes with neither success nor a throwable.
            if (!getState().equals(TaskState.RUNNING_STATE)) {
                log.debug("Task cancelled [" + toString() + "]");
            }
            else {
                operation.run(conn.getClient());
                result.setSuccessful(true);
                setState(TaskState.COMPLETED_SUCCESS_STATE);
                // The last-used time is only updated on success.
                conn.setLastUsedTime(System.currentTimeMillis());
            }
        }
        catch (Throwable t) {
            log.error(toString() + " failed", t);
            result.setThrowable(t);
            setState(TaskState.COMPLETED_FAILURE_STATE);
        }
        // Reached on every path, so waiters are always released and the callback always called.
        complete(callback, endAsync);
    }

    /**
     * Completes the result, calls the caller's callback (if any) and ends the result unless the
     * caller has.
     */
    protected void complete(Call callback, Call endAsync) {
        // The result completes before the callback, so the callback sees the final outcome. The
        // local context is set only while the callback runs.
        result.notifyComplete();
        result.setLocalContext(getContext());
        if (callback != null) {
            try {
                callback.call();
            }
            catch (Throwable t) {
                taskProcessor.notifyError(result, t);
            }
        }
        result.setLocalContext(null);
        try {
            // The caller may already have called endAsync from its callback. A second call is
            // skipped, and an exception from either call goes to notifyError, not out of the
            // worker.
            if (!result.endAsyncCalled())
                endAsync.call();
        }
        catch (Throwable t) {
            taskProcessor.notifyError(result, t);
        }
    }
}
