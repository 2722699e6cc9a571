/*
 * Deletes several remote files chosen by a file filter or wildcard pattern, in one directory or
 * recursively below it, as an asynchronous task. run picks the filter, calls the matching mdelete
 * overload, and records success or the caught Throwable on the shared result. Completion then
 * follows the same order as the other tasks: notifyComplete, callback with context attached,
 * context cleared, then endAsync if the caller has not called it. cancel only discards pending
 * tasks.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.WildcardFilter;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DeleteMultipleFilesResult;
import com.enterprisedt.util.debug.Logger;

import java.io.FileFilter;

public class DeleteMultipleFilesTask extends Task {

  private static Logger logger = Logger.getLogger("DeleteFilesTask");

  private DeleteMultipleFilesResult result;
  private AsyncCallback.DeleteMultipleFiles callback;

  public DeleteMultipleFilesTask(FTPTaskProcessor taskProcessor,
                                 DeleteMultipleFilesResult result,
                                 AsyncCallback.DeleteMultipleFiles callback) {

    super(taskProcessor, TaskType.p, result);
    this.result = result;
    this.callback = callback;
  }

  @Override
  public void run(FTPConnection conn) {

    setState(TaskState.RUNNING_STATE);

    // ----- delete the remote files -----

    try {
      configureConnection(conn);

      // check for task interruptions (cancel)
      if (!getState().equals(TaskState.RUNNING_STATE)) {
        logger.debug("Task cancelled [" + toString() + "]");
      }
      else {
        conn.getClient();

        // build the filter, falling back to the wildcard if no filter was given

        FileFilter filter = result.getFilter();
        // An explicit filter takes precedence; the wildcard is wrapped in a WildcardFilter only
        // when no filter was given. With neither set, filter stays null and is passed on as is.
        if ((filter == null) && (result.getWildcard() != null)) {
          filter = new WildcardFilter(result.getWildcard());
        }
        // With no remote directory the one-argument mdelete is used, so the recursive flag is not
        // passed; otherwise the directory, filter and recursive flag all go to the three-argument
        // form.
        if(result.getRemoteDirectory() == null) {
          conn.getClient().mdelete(filter);
        }
        else {
          conn.getClient().mdelete(result.getRemoteDirectory(),
                                   filter,
                                   result.isRecursive());
        }
        result.setSuccessful(true);
        setState(TaskState.COMPLETED_SUCCESS_STATE);

        // update last used time
        conn.setLastUsedTime(System.currentTimeMillis());
      }
    }
    catch(Throwable t) {
      // toString shows the remote directory, so the log line prints null when no directory was
      // set.
      logger.error(toString() + " failed", t);
      result.setThrowable(t);
      setState(TaskState.COMPLETED_FAILURE_STATE);
    }

    // ----- notify user that delete is complete -----

    result.notifyComplete();
    result.setLocalContext(getContext());
    if(callback != null) {
      try {
        callback.onDeleteMultipleFiles(result);
      }
      catch(Throwable t) {
        taskProcessor.notifyError(result, t);
      }
    }
    result.setLocalContext(null);

    try {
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

    // Pending tasks are discarded with true; running or finished ones are left untouched and
    // return false.
    if(state.equals(TaskState.PENDING_STATE)) {
      
      setState(TaskState.DISCARDED_STATE);      
      return(true);
    }
    if(state.equals(TaskState.RUNNING_STATE)) {
      return(false);
    }
    return(false);
  }

  public String toString() {

    return getId() + ":" + getTaskType().getName() + "[" + this.result.getRemoteDirectory() + "]";
  }

}
