/*
 * Base for transfer tasks that serve as their own progress monitor. setupProgressMonitoring
 * registers the task with the connection's client, and the client then calls transferStarted,
 * bytesTransferred and transferComplete. Each of these is passed on to the connection's listener,
 * if one is set, tagged with the client id. transferStarted records the file name so that byte
 * counts, which arrive without one, can be reported against it. configureMultipleUploads copies
 * the sleep settings from a connection's context onto its client.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPProgressMonitorEx;
import com.enterprisedt.net.ftp.TransferDirection;
import com.enterprisedt.net.ftp.async.AsyncResult;
import com.enterprisedt.util.debug.Logger;

/**
 * Superclass of tasks that do file transfers.
 */
public abstract class MultipleTransferTask extends Task implements FTPProgressMonitorEx {

    /** For logging output */
    private static Logger log = Logger.getLogger("MultipleTransferTask");
    
    /** Current remoteFile we're processing */
    private String remoteFileName;

    public MultipleTransferTask(FTPTaskProcessor taskProcessor, AsyncResult result, 
    		TaskType taskType) {
        super(taskProcessor, taskType, result);
    }
    
    /**
     * The inherited connection field must already be set, since it is dereferenced here; the
     * interval is handed to the client unchanged.
     */
    protected void setupProgressMonitoring(long monitorInterval)
    {
        connection.getClient().setProgressMonitorEx(this);
        connection.getClient().setMonitorInterval(monitorInterval);       
    }
    
    /**
     * Set the sleep parameters if they have been set on the connection.
     */
    public void configureMultipleUploads(FTPConnection conn)
    {
        // Count and sleep time are copied only when sleep is enabled; when it is disabled, only
        // the flag changes and the client keeps its earlier values.
        boolean sleep = conn.getContext().isSleepEnabled();
        
        // set sleep on connection
        conn.getClient().setSleepEnabled(sleep);
        
        // set sleep parms
        if (sleep) {
            log.debug("Sleeping during multi-transfers is enabled");
            conn.getClient().setCountBeforeSleep(conn.getContext().getCountBeforeSleep());
            conn.getClient().setSleepTime(conn.getContext().getSleepTime());
        }        
    }    
    
    /** 
     * {@inheritDoc}
     */
    public void transferStarted(TransferDirection direction, String file) {
        
        // The name is stored even when no listener is set, and it stays until the next transfer
        // starts.
        remoteFileName = file;
        
        if (connection.getListener() != null) {
            // Any direction other than DOWNLOAD is reported as an upload.
            if (direction.equals(TransferDirection.DOWNLOAD))
                connection.getListener().downloadStarted(connection.getClient().getId(), file);
            else
                connection.getListener().uploadStarted(connection.getClient().getId(), file);
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    public void transferComplete(TransferDirection direction, String file) {
        if (connection.getListener() != null) {
            if (direction.equals(TransferDirection.DOWNLOAD))
                connection.getListener().downloadCompleted(connection.getClient().getId(), file);
            else 
                connection.getListener().uploadCompleted(connection.getClient().getId(), file);
        }
    }

    /** 
     * {@inheritDoc}
     */
    public void bytesTransferred(long total) {
        // The file name is null if no transfer has started yet on this task.
        if (connection.getListener() != null)
            
            // Note: we're sending the file recorded at transfer start
            connection.getListener().bytesTransferred(connection.getClient().getId(), 
                    remoteFileName, 
                    total);
    }    
}
