/*
 * Base for one-file transfer tasks: it registers itself as the client's progress monitor and
 * relays start, completion and byte counts to the connection's listener, tagged with the client's
 * id. Subclasses call setupProgressMonitoring inside their runOperation operation, after
 * configureConnection has set connection. Cancelling also flags the result as cancelled and, while
 * running, asks the client to stop.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPProgressMonitorEx;
import com.enterprisedt.net.ftp.TransferDirection;
import com.enterprisedt.net.ftp.async.RemoteFileResult;

/**
 * A transfer of one file. It hears the client's progress and hands it on to the connection's
 * listener; cancelling it while it runs stops the transfer.
 */
public abstract class SingleTransferTask extends Task implements FTPProgressMonitorEx {

    /** The transfer's result */
    protected RemoteFileResult result;

    /** File being transferred */
    private String remoteFileName;

    public SingleTransferTask(FTPTaskProcessor taskProcessor, RemoteFileResult result, TaskType taskType) {
        super(taskProcessor, taskType, result);
        this.result = result;
    }

    /**
     * Has the client report progress to this task.
     */
    protected void setupProgressMonitoring(long monitorInterval) {
        // Must run after configureConnection, since connection is null until then.
        connection.getClient().setProgressMonitorEx(this);
        connection.getClient().setMonitorInterval(monitorInterval);
    }

    public synchronized boolean cancel() {
        if (getState().equals(TaskState.PENDING_STATE)) {
            setState(TaskState.DISCARDED_STATE);
            result.setCancelled(true);
            return true;
        }
        // A running task is marked interrupted and the client told to cancel the transfer, but
        // false is returned because runOperation still completes the result; if the mark lands
        // before runOperation checks the state, the operation is skipped.
        if (getState().equals(TaskState.RUNNING_STATE)) {
            setState(TaskState.INTERRUPTED_STATE);
            result.setCancelled(true);
            if (connection != null)
                connection.getClient().cancelTransfer();
        }
        return false;
    }

    public void transferStarted(TransferDirection direction, String file) {
        // Kept so bytesTransferred, which gets no file name, can report which file the bytes
        // belong to.
        remoteFileName = file;
        if (connection.getListener() != null) {
            if (direction.equals(TransferDirection.DOWNLOAD))
                connection.getListener().downloadStarted(connection.getClient().getId(), file);
            else
                connection.getListener().uploadStarted(connection.getClient().getId(), file);
        }
    }

    public void transferComplete(TransferDirection direction, String file) {
        if (connection.getListener() != null) {
            if (direction.equals(TransferDirection.DOWNLOAD))
                connection.getListener().downloadCompleted(connection.getClient().getId(), file);
            else
                connection.getListener().uploadCompleted(connection.getClient().getId(), file);
        }
    }

    public void bytesTransferred(long total) {
        if (connection.getListener() != null)
            connection.getListener().bytesTransferred(connection.getClient().getId(), remoteFileName, total);
    }
}
