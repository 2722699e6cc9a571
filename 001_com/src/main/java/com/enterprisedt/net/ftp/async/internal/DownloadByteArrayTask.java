package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DownloadByteArrayResult;
import com.enterprisedt.util.debug.Logger;

/**
 * Single file transfer (download) 
 */
public class DownloadByteArrayTask extends SingleTransferTask {

  /**
   * Downloads one remote file entirely into memory.
   */
  private static Logger logger = Logger.getLogger("DownloadByteArrayTask");

  private AsyncCallback.DownloadByteArray callback;
  /**
   * The same object as the inherited result, kept with its specific type for setResult and the
   * typed callback.
   */
  private DownloadByteArrayResult byteArrayResult;

  /**
   * Constructor sets up the task with its result and callback.
   * @param taskProcessor task processor
   * @param result future
   * @param callback callback interface
   */
  public DownloadByteArrayTask(FTPTaskProcessor taskProcessor,
                               DownloadByteArrayResult result,
                               AsyncCallback.DownloadByteArray callback)
  {
    super(taskProcessor, result, TaskType.d);

    this.callback = callback;
    this.byteArrayResult = result;
  }

  public String toString() {
    return getId() + ":" + getTaskType().getName() + "[" + this.result.getRemoteFileName() + "=> byteArray]";
  }

  /**
   * Task thread code to download a file from FTP server into a byte array.
   * <p><p>
   * When the transfer is complete, {@link DownloadByteArrayResult#notifyComplete()}
   * is called, followed by the callback
   * {@link AsyncCallback.DownloadByteArray#onDownloadByteArray(DownloadByteArrayResult)}.
   */
  public void run(FTPConnection conn) {

    setState(TaskState.RUNNING_STATE);

    try {
      configureConnection(conn);
      
      // check for task interruptions (cancel)
      if (!getState().equals(TaskState.RUNNING_STATE)) {
        logger.debug("Task cancelled [" + toString() + "]");
      }
      else {
        // Progress monitoring is set up before the transfer so notifications cover the whole
        // download.
        setupProgressMonitoring(result.getNotifyInterval());

        // retrieve the file as a byte array
        byte[] byteArray = conn.getClient().get(conn.convertPath(result.getRemoteFileName()));
        byteArrayResult.setResult(byteArray);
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

    // ----- notify user that download is complete -----

    result.notifyComplete();
    // The context is visible to the callback only.
    result.setLocalContext(getContext());
    if(callback != null) {
      try {
        callback.onDownloadByteArray(byteArrayResult);
      }
      catch(Throwable t) {
        // Callback errors go to the processor so the endAsync step still runs.
        taskProcessor.notifyError(result, t);
      }
    }
    result.setLocalContext(null);
    try {
      if(!result.endAsyncCalled()) {
        // The check uses the inherited reference and the call uses the typed one; both are the
        // same object.
        byteArrayResult.endAsync();
      }
    }
    catch(Throwable t) {
      taskProcessor.notifyError(result, t);
    }
  }
}
