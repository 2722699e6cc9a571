/*
 * Deletes one remote directory, optionally recursively, as an asynchronous task run on a pooled
 * connection. run marks the task running, prepares the connection, calls rmdir and records success
 * or the thrown error on the shared result. It then completes the result, calls the optional
 * callback with the connection context attached, and ends the async call. cancel can only withdraw
 * a task that is still pending.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DeleteDirectoryResult;
import com.enterprisedt.util.debug.Logger;

public class DeleteDirectoryTask extends Task {

  private static Logger logger = Logger.getLogger("DeleteDirectoryTask");

  private DeleteDirectoryResult result;
  private AsyncCallback.DeleteDirectory callback;

  public DeleteDirectoryTask(FTPTaskProcessor taskProcessor,
                             DeleteDirectoryResult result,
                             AsyncCallback.DeleteDirectory callback) {

    super(taskProcessor, TaskType.i, result);
    this.result = result;
    this.callback = callback;
  }

  @Override
  public void run(FTPConnection conn) {

    setState(TaskState.RUNNING_STATE);

    // ----- delete the directory -----

    try {
      configureConnection(conn);
      configureFreeConnRemoteDirs();

      // check for task interruptions (cancel)
      if (!getState().equals(TaskState.RUNNING_STATE)) {
        logger.debug("Task cancelled [" + toString() + "]");
      }
      else {
        // delete the remote directory
        conn.getClient().rmdir(result.getRemoteDirectory(), result.isRecursive());
        // Success is flagged only after rmdir returns; any exception skips this and the last-used
        // update and goes to the catch below.
        result.setSuccessful(true);
        setState(TaskState.COMPLETED_SUCCESS_STATE);

        // update last used time
        conn.setLastUsedTime(System.currentTimeMillis());
      }
    }
    catch(Throwable t) {
      logger.error(toString() + " failed", t);
      result.setThrowable(t);
      setState(TaskState.COMPLETED_FAILURE_STATE);
    }

    // ----- notify user that delete is complete -----

    result.notifyComplete();
    // The task's context is attached to the result only while the callback runs and is cleared
    // afterwards, so later readers of the result see null.
    result.setLocalContext(getContext());
    if(callback != null) {
      try {
        callback.onDeleteDirectory(result);
      }
      catch(Throwable t) {
        taskProcessor.notifyError(result, t);
      }
    }
    result.setLocalContext(null);

    try {
      // endAsync runs here only if the caller has not already called it; a failure there, like a
      // callback failure, goes to the processor's notifyError instead of leaving run.
      if(!result.endAsyncCalled()) {
        result.endAsync();
      }
    }
    catch(Throwable t) {
      taskProcessor.notifyError(result, t);
    }
  }

  @Override
  public boolean cancel() {

    TaskState state = getState();

    if(state.equals(TaskState.PENDING_STATE)) {
      
      setState(TaskState.DISCARDED_STATE);      
      return(true);
    }
    // A running delete cannot be stopped, so false is returned without changing state, the same as
    // for a finished task.
    if(state.equals(TaskState.RUNNING_STATE)) {
      return(false);
    }
    return(false);
  }

  public String toString() {

    return getId() + ":" + getTaskType().getName() + "[" + this.result.getRemoteDirectory() + "]";
  }

}
