/*
 * Checks whether a remote directory exists by trying to change into it and then returning to the
 * previous working directory. The answer goes into an ExistsResult, and the shared sequence
 * follows: signal completion, call onExists with the local context attached, clear the context and
 * end the result. Only errors outside the probe, such as from configuration or pwd, mark the task
 * as failed.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPClientInterface;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ExistsResult;
import com.enterprisedt.util.debug.Logger;

/**
 * Check whether a remote directory exists
 *
 */
public class ExistsDirectoryTask extends Task {
	
	private static Logger logger = Logger.getLogger("ExistsTask"); 

	private ExistsResult result;
	private AsyncCallback.Exists callback;

	/**
	 * Create the task 
	 */
	public ExistsDirectoryTask(FTPTaskProcessor taskProcessor, 
			ExistsResult result, AsyncCallback.Exists callback) {

		super(taskProcessor, TaskType.EXISTS, result);
		this.result = result;
		this.callback = callback;
	}

	/**
	 * Perform the task
	 */
	@Override
	public void run(FTPConnection conn) {
		this.setState(TaskState.RUNNING_STATE);

		/*
		 * Perform the check
		 */
		try {	

			// config
			this.configureConnection(conn);
			
			if (!this.getState().equals(TaskState.RUNNING_STATE)) {
				logger.debug("Task cancelled [" + this.toString() + "]");
			} else {	
				FTPClientInterface ftp = conn.getClient();
				// Saves the working directory so it can be restored after the probe; an exception
				// from pwd fails the whole task instead of yielding false.
				String currentDir = ftp.pwd();
				// The path goes to chdir as given, without convertPath.
				String remoteDir = result.getRemoteFileName();
				boolean exists = false;
				// Any exception from chdir counts as the directory being absent; the check itself
				// still counts as successful.
				try {
					ftp.chdir(remoteDir);
					exists = true;
					try {
						// A failed return to the saved directory is ignored, so exists stays true
						// even if the connection is left inside remoteDir.
						ftp.chdir(currentDir);
					}
					catch (Exception e) {
						// do nothing
					}
				}
				catch (Exception e) {
					// nothing to do, exists will be false
				}	
				result.setExists(exists);
				result.setSuccessful(true);
				this.setState(TaskState.COMPLETED_SUCCESS_STATE);
				conn.setLastUsedTime(System.currentTimeMillis());
			}
		} catch (Throwable t) {
			logger.error(this.toString() + " failed", t);
			result.setThrowable(t);
			this.setState(TaskState.COMPLETED_FAILURE_STATE);
		} 
		
		result.notifyComplete();
		result.setLocalContext(getContext());
		
		// call the callback
		if (callback != null) {
			try {		
				callback.onExists(result);
			} catch (Throwable t) {
				// A throwing callback goes to the processor, so the result is still ended below.
				taskProcessor.notifyError(result, t);
			}
		}
		
		result.setLocalContext(null);
		try {
			if (!result.endAsyncCalled())
				result.endAsync();
		} catch (Throwable t) {
			taskProcessor.notifyError(result, t);
		}
	}

	/**
	 * Return description
	 */
	@Override
	public String toString() {
		return new StringBuffer()
			.append(this.getId())
			.append(":")
			.append(this.getTaskType().getName())
			.append("[")
			.append(result.getRemoteFileName())
			.append("]")					
			.toString();
	}
}
