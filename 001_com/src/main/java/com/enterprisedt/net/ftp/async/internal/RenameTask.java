package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.RenameResult;
import com.enterprisedt.util.debug.Logger;

/**
 * Represents the data encapsulated by a rename command
 */
public class RenameTask extends Task {

    /** For logging output */
    private static Logger log = Logger.getLogger("RenameTask");
    
    /** result of the rename operation */
    private RenameResult result;

    /** rename callback provided by user */
    private AsyncCallback.Rename renameCallback;
    
    /**
     * Constructor
     *
     * @param taskPool The task pool this task will use
     * @param result Result instance containing file details and callback
     * @param callback Optional rename callback
     */
    public RenameTask(FTPTaskProcessor taskPool, RenameResult result, 
            AsyncCallback.Rename callback) {
        super(taskPool, TaskType.j, result);
        this.result = result;
        this.renameCallback = callback;
    }

    /**
     * Run the rename task
     */
    public void run(FTPConnection conn) {
        
        // Any state change away from RUNNING between here and the check below, such as a cancel,
        // causes the rename to be skipped.
        setState(TaskState.RUNNING_STATE);
        try {
            // set connection parameters
            configureConnection(conn);
                       
            // configure the free connection remote dirs
            configureFreeConnRemoteDirs();
  
            // check not cancelled
            if (!getState().equals(TaskState.RUNNING_STATE)) {
                log.debug("Task cancelled [" + toString() + "]");
            }
            else {
                // rename the file 
                conn.getClient().rename(result.getFromFileName(), result.getToFileName());
                // Success is marked only after rename() returns; if it throws, the catch below
                // records the throwable instead.
                result.setSuccessful(true);
                setState(TaskState.COMPLETED_SUCCESS_STATE);
    
                // time the last activity of this connection
                conn.setLastUsedTime(System.currentTimeMillis());
            }
        }
        catch (Throwable t) {
            log.error(toString() + " failed", t);
            // Any failure, including one during configuration, is stored in the result rather than
            // thrown, so that the callbacks below still run.
            result.setThrowable(t);
            setState(TaskState.COMPLETED_FAILURE_STATE);
        }        
            
        // notify any operation complete callers
        result.notifyComplete();
        
        // notify rename callback
        result.setLocalContext(getContext()); 
        // Failures in the callback are passed to the error listeners and do not change the task's
        // state.
        if (renameCallback != null) {
            // user's error listener notified of this exception 
            try { 
                renameCallback.onRename(result);
            }
            catch (Throwable _t) {
                taskProcessor.notifyError(result, _t);
            }
        }
        // Cleared after the callback so that the result does not keep the task's context.
        result.setLocalContext(null);
        
        try {
            // endAsync is skipped if the callback has already called it, so it runs at most once
            // from here.
            if (!result.endAsyncCalled())
                result.endAsync();
        }
        catch(Throwable _t) {
           taskProcessor.notifyError(result, _t);
        }
    }
        
    /**
     * @return the file names
     */
    public String toString() {
        // The output has the form id:typeName[from=>to].
        StringBuffer buff = new StringBuffer(getId() + ":" + 
        		getTaskType().getName());
        buff.append("[").append(result.getFromFileName()).
        						append("=>").append(result.getToFileName()).append("]");
        return buff.toString();
    }
}
