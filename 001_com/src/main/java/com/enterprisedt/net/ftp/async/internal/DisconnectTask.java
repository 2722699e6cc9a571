/*
 * Disconnects the task processor's connection pool and, unless persistentThreads is true, shuts
 * the processor down as well, both using the result's immediate flag. Unlike the transfer tasks it
 * does not use the FTPConnection argument or change the task state. Success or the caught
 * Throwable is recorded on the result before the usual notify, callback and endAsync steps.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DisconnectResult;
import com.enterprisedt.util.debug.Logger;

public class DisconnectTask extends Task {

  private static Logger logger = Logger.getLogger("DisconnectTask");

  private AsyncCallback.Disconnect callback;
  private DisconnectResult result;
  /**
   * When false, run also shuts down the task processor after the pool disconnects.
   */
  private boolean persistentThreads = false;

  public DisconnectTask(FTPTaskProcessor taskProcessor,
                        boolean persistentThreads,
                        DisconnectResult result,
                        AsyncCallback.Disconnect callback) {

    super(taskProcessor, TaskType.b, result);
    this.persistentThreads = persistentThreads;
    this.result = result;
    this.callback = callback;
  }

  public String toString() {
    // Labels the task by the context's remote host, since a disconnect has no remote path.
    return getId() + ":" + getTaskType().getName() + "[" + getContext().getRemoteHost() + "]";
  }

  public AsyncCallback.Disconnect getCallback() {
    return callback;
  }

    @Override
  public void run(FTPConnection conn) {

    logger.debug("Running DisconnectTask " + toString()
      + " on thread " + Thread.currentThread().getName());

    // ----- disconnect and, unless threads persist, shut down the processor -----

    try {
      taskProcessor.getPool().disconnect(result.isImmediate());
      // The pool disconnect comes first; if it throws, shutdown is skipped and the error is
      // recorded on the result.
      if(!persistentThreads) {
        taskProcessor.shutdown(result.isImmediate());
      }
      result.setSuccessful(true);
    }
    catch(Throwable t) {
      logger.error(toString() + " failed", t);
      result.setThrowable(t);
    }
    result.notifyComplete();
    result.setLocalContext(getContext());
    if(callback != null) {
      try {
        callback.onDisconnect(result);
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
    logger.debug("Completed DisconnectTask " + toString());
  }
}
