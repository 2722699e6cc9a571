/*
 * Deletes a single remote file as an asynchronous task on a pooled connection. run sets the
 * running state, prepares the connection, deletes the name after passing it through the
 * connection's convertPath, and records success or the caught Throwable on the result. It then
 * completes the result, calls the optional callback with the context attached, and ends the async
 * call if nobody has. cancel discards only pending tasks.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DeleteFileResult;
import com.enterprisedt.util.debug.Logger;

public class DeleteFileTask extends Task {

  private static Logger logger = Logger.getLogger("DeleteTask");

  private DeleteFileResult result;
  private AsyncCallback.DeleteFile callback;

  public DeleteFileTask(FTPTaskProcessor taskProcessor,
                        DeleteFileResult result,
                        AsyncCallback.DeleteFile callback) {

    super(taskProcessor, TaskType.i, result);
    this.result = result;
    this.callback = callback;
  }

  @Override
  public void run(FTPConnection conn) {

    setState(TaskState.RUNNING_STATE);

    // ----- delete the remote file -----

    try {
      configureConnection(conn);

      // check for task interruptions (cancel)
      if (!getState().equals(TaskState.RUNNING_STATE)) {
        logger.debug("Task cancelled [" + toString() + "]");
      }
      else {
        // delete the remote file
        conn.getClient().delete(conn.convertPath(result.getRemoteFileName()));
        // Reached only when delete returns normally; when the state check above fails, the delete
        // is skipped but the notification steps below still run.
        result.setSuccessful(true);
        setState(TaskState.COMPLETED_SUCCESS_STATE);

        // update last used time
        conn.setLastUsedTime(System.currentTimeMillis());
      }
    }
    catch(Throwable t) {
      // Catching Throwable means errors as well as exceptions end the task in
      // COMPLETED_FAILURE_STATE, with the cause kept on the result for the caller.
      logger.error(toString() + " failed", t);
      result.setThrowable(t);
      setState(TaskState.COMPLETED_FAILURE_STATE);
    }

    // ----- notify user that delete is complete -----

    result.notifyComplete();
    result.setLocalContext(getContext());
    if(callback != null) {
      try {
        callback.onDeleteFile(result);
      }
      catch(Throwable t) {
        // A throwing callback is reported to the processor and does not stop the context cleanup
        // or endAsync below.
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

    // Only a pending task can be withdrawn: it becomes DISCARDED_STATE and true is returned; every
    // other state returns false.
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

    return getId() + ":" + getTaskType().getName() + "[" + this.result.getRemoteFileName() + "]";
  }

}
