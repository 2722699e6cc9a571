/*
 * Fetches a detailed listing of a remote directory as an array of FTPFile entries and delivers it
 * through the shared result and an optional callback. The client is kept in a field so that
 * cancel, which is synchronized and may be called from another thread, can stop a running listing
 * with cancelTransfer. On success the listing and the client's pwd are stored before the state
 * becomes COMPLETED_SUCCESS_STATE; on any Throwable the cause is stored instead. Notification runs
 * whether the task succeeded, failed or was skipped.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPClientInterface;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DirectoryListResult;
import com.enterprisedt.util.debug.Logger;

/**
 * Task that lists a remote directory and returns a list of
 * FTPFile objects
  */
public class DirectoryListTask extends Task {

  private static Logger logger = Logger.getLogger("DirectoryListTask");

  private AsyncCallback.DirectoryList callback;
  private DirectoryListResult result;
  /**
   * Assigned only in run; a cancel that arrives before then changes the state without interrupting
   * anything.
   */
  private FTPClientInterface client;

  public DirectoryListTask(FTPTaskProcessor taskProcessor,
                           DirectoryListResult result,
                           AsyncCallback.DirectoryList callback)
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
        logger.debug("Task cancelled [" + toString() + "]");
      }
      else {
        client = conn.getClient();
        FTPFile[] files = client.dirDetails(result.getRemoteDirectory());
        // The listing is stored before success is flagged, so if pwd throws afterwards the result
        // still holds the files but is marked failed with that error.
        result.setListing(files);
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
    // The context is visible on the result only for the duration of the callback.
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
      // Interruption is best effort: the state change is caught by run's check before the listing
      // starts, and cancelTransfer targets one already in progress. False is returned since only a
      // discarded task counts as cancelled.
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
