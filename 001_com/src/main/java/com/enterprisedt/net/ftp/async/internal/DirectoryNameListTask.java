/*
 * Lists a remote directory as an array of strings, passing the result's long-listing flag to dir,
 * as an asynchronous task on a pooled connection. run stores the client in a field for cancel,
 * fetches the listing, stores it with the client's pwd, and records success or the caught
 * Throwable. Notification, the optional callback with context attached and endAsync follow in that
 * order for every outcome. cancel discards a pending task, or sets INTERRUPTED_STATE and cancels
 * the transfer of a running one.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPClientInterface;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DirectoryNameListResult;
import com.enterprisedt.util.debug.Logger;

/**
 * Task that lists a remote directory and returns a list of
 * names as strings
  */
public class DirectoryNameListTask extends Task {

  private static Logger logger = Logger.getLogger("DirectoryNameListTask");

  private AsyncCallback.DirectoryNameList callback;
  private DirectoryNameListResult result;
  /**
   * Null until run reaches the listing; cancel tests it before calling cancelTransfer.
   */
  private FTPClientInterface client;

  public DirectoryNameListTask(FTPTaskProcessor taskProcessor,
                               DirectoryNameListResult result,
                               AsyncCallback.DirectoryNameList callback)
  {
    super(taskProcessor, TaskType.f, result);
    this.result = result;
    this.callback = callback;
  }

  public String toString() {
    return getId() + ":" + getTaskType().getName() + "[" + this.result.getRemoteDirectory() + "]";
  }


  @Override
  public void run(FTPConnection conn) {

    setState(TaskState.RUNNING_STATE);

    try {
      configureConnection(conn);
      
      // check for task interruptions (cancel)
      if (!getState().equals(TaskState.RUNNING_STATE)) {
        // Reached when a cancel during configureConnection changed the state; the listing is
        // skipped and the result is completed without success or error.
        logger.debug("Task cancelled [" + toString() + "]");
      }
      else {
        client = conn.getClient();
        // Both the directory and the long-listing flag come from the result; the returned array is
        // stored on the result as is.
        String[] names = client.dir(result.getRemoteDirectory(), 
                                    result.isLongListing());
        result.setListing(names);
        result.setRemoteDirectory(client.pwd());
        result.setSuccessful(true);
        setState(TaskState.COMPLETED_SUCCESS_STATE);
        // Refreshed only on success, since an exception from dir or pwd skips this line.
        conn.setLastUsedTime(System.currentTimeMillis());
      }
    }
    catch(Throwable t) {
      logger.error(toString() + " failed", t);
      result.setThrowable(t);
      setState(TaskState.COMPLETED_FAILURE_STATE);
    }

    // ----- notify user that listing is complete -----

    result.notifyComplete();
    // The context is set on the result only while the callback runs, then cleared.
    result.setLocalContext(getContext());
    if(callback != null) {
      try {
        callback.onDirectoryListed(result);
      }
      catch(Throwable t) {
        taskProcessor.notifyError(result, t);
      }
    }
    result.setLocalContext(null);
    try {
      // endAsync runs only if the caller has not already called it; any error it throws goes to
      // the processor's notifyError.
      if(!result.endAsyncCalled()) {
        result.endAsync();
      }
    }
    catch(Throwable t) {
      taskProcessor.notifyError(result, t);
    }
  }

  @Override
  public synchronized boolean cancel() {
    TaskState state = getState();

    // discard the task if pending
    if(state.equals(TaskState.PENDING_STATE)) {
      setState(TaskState.DISCARDED_STATE);
      return(true);
    }
    // if it's running, interrupt it if we can
    if(state.equals(TaskState.RUNNING_STATE)) {
      // Returns false even after interrupting, because only a pending task can be discarded; a
      // finished task is left alone.
      setState(TaskState.INTERRUPTED_STATE);
      if (client != null) {
        logger.debug("Interrupting transfer");
        client.cancelTransfer();
      }
      return(false);
    }
    // too late, task has completed
    return(false);
  }
}
