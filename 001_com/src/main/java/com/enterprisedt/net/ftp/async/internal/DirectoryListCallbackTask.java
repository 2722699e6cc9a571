/*
 * Lists a remote directory asynchronously, handing the entries to a caller-supplied
 * DirectoryListCallback instead of returning an array. run stores the connection's client in a
 * field so that cancel, which may be called from another thread, can interrupt the listing through
 * cancelTransfer. After the listing the result's remote directory is replaced with the client's
 * pwd, then the usual order follows: notifyComplete, callback with context, context cleared,
 * endAsync if still needed. cancel discards pending tasks and interrupts running ones.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.DirectoryListCallback;
import com.enterprisedt.net.ftp.FTPClientInterface;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DirectoryListCallbackResult;
import com.enterprisedt.util.debug.Logger;

public class DirectoryListCallbackTask extends Task {

  private static Logger logger = Logger.getLogger("DirectoryListCallbackTask");

  private AsyncCallback.DirectoryListCallback callback;
  private DirectoryListCallbackResult result;
  /**
   * Passed straight to dirDetails, which feeds it the listing entries; it is not otherwise used
   * here.
   */
  private DirectoryListCallback lister;
  /**
   * Set in run just before the listing and null until then, which cancel checks before calling
   * cancelTransfer.
   */
  private FTPClientInterface client;

  public DirectoryListCallbackTask(FTPTaskProcessor taskProcessor,
                           DirectoryListCallback lister,
                           DirectoryListCallbackResult result,
                           AsyncCallback.DirectoryListCallback callback)
  {
    super(taskProcessor, TaskType.f, result);

    this.result = result;
    this.lister = lister;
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
        // A cancel during configureConnection sets INTERRUPTED_STATE, so this branch skips the
        // listing but the caller is still notified below.
        logger.debug("Task cancelled [" + toString() + "]");
      }
      else {
        client = conn.getClient();
        client.dirDetails(result.getRemoteDirectory(), lister);
        // Overwrites the requested directory with what pwd reports after the listing, so the
        // result holds the server's path rather than the caller's argument.
        result.setRemoteDirectory(client.pwd());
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

    // ----- notify user that listing is complete -----

    result.notifyComplete();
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
      // The state change lets run's check skip a listing that has not started, while
      // cancelTransfer targets one already underway; false is still returned because the task was
      // not discarded.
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
