package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.WriteMode;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DownloadFileResult;
import com.enterprisedt.util.debug.Logger;

/**
 * Download a file to the local file system and notify
 * interested parties via a supplied {@link AsyncCallback.DownloadFile} implementation
 */
public class DownloadFileTask extends SingleTransferTask {

  /**
   * Downloads one remote file to a local path, optionally resuming a partial download.
   */
  private static Logger logger = Logger.getLogger("DownloadFileTask");

  private AsyncCallback.DownloadFile callback;
  /**
   * Same object as the inherited result, kept with its specific type for local file name, write
   * mode and the typed callback.
   */
  private DownloadFileResult downloadResult;

  /**
   * Constructor sets up the task with its result and callback.
   * @param taskProcessor task processor
   * @param result future
   * @param callback callback interface
   */
  public DownloadFileTask(FTPTaskProcessor taskProcessor,
                          DownloadFileResult result,
                          AsyncCallback.DownloadFile callback)
  {
    super(taskProcessor, result, TaskType.d);

    this.downloadResult = result;
    this.callback = callback;
  }

  public String toString() {
    return getId() + ":" + getTaskType().getName() + "[" + this.result.getRemoteFileName() + "=>" + this.downloadResult.getLocalFileName() + "]";
  }

  /**
   * Task thread code to download a file from FTP server in a separate thread.
   * <p><p>
   * When the transfer is complete, {@link DownloadFileResult#notifyComplete()}
   * is called, followed by the callback
   * {@link AsyncCallback.DownloadFile#onDownloadFile(DownloadFileResult)}.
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
        // Monitoring starts before resume and get so progress reporting covers the whole transfer.
        setupProgressMonitoring(result.getNotifyInterval());
        // Resume must be requested before get so the client continues the existing local file
        // instead of starting over.
        if(downloadResult.getWriteMode().equals(WriteMode.RESUME)) {
          logger.debug("Resuming transfer");
          conn.getClient().resume();
        }

        conn.getClient().get(downloadResult.getLocalFileName(),
                             conn.convertPath(result.getRemoteFileName()));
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
    // Context is attached only while the callback runs.
    result.setLocalContext(getContext());
    if(callback != null) {
      try {
        callback.onDownloadFile(downloadResult);
      }
      catch(Throwable t) {
        // Callback failures are handed to the processor so endAsync still runs.
        taskProcessor.notifyError(result, t);
      }
    }
    result.setLocalContext(null);
    try {
      // endAsync is skipped if the user already called it.
      if(!result.endAsyncCalled()) {
        downloadResult.endAsync();
      }
    }
    catch(Throwable t) {
      taskProcessor.notifyError(result, t);
    }
  }
}
