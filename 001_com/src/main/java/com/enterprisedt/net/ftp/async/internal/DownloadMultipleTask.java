/*
 * Runs an asynchronous download of many files over one pooled connection and reports the outcome
 * through a DownloadMultipleResult and an optional callback. run marks the task running and
 * configures the connection. If the state has changed by then, it skips the work; otherwise it
 * chooses a filter, resolves the remote directory and calls mget. Whether the download succeeds,
 * fails or is skipped, run then signals completion, calls the callback with the local context
 * attached, clears the context and ends the result if the caller has not already done so.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.WildcardFilter;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DownloadMultipleResult;
import com.enterprisedt.util.debug.Logger;

import java.io.FileFilter;

/**
 * Download multiple files from FTP server
 *
 */
public class DownloadMultipleTask extends MultipleTransferTask {
	private static Logger logger = Logger.getLogger("DownloadMultipleTask");
	private AsyncCallback.DownloadMultiple callback;
	/**
	 * Typed reference to the same result object handed to the superclass, used for the
	 * download-specific getters such as directories, filter and wildcard.
	 */
	private DownloadMultipleResult result;
	
	/**
	 * Create the task 
	 */
	public DownloadMultipleTask(FTPTaskProcessor taskProcessor, 
			DownloadMultipleResult result,
			AsyncCallback.DownloadMultiple callback) {
		
		super(taskProcessor, result, TaskType.DOWNLOAD_MULTIPLE);
		this.callback = callback;
		this.result = result;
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
			.append(result.getLocalDir())
			.append("=>")
			.append(result.getRemoteDir())
			.append("]")					
			.toString();
	}
	
	/**
	 * Perform the task
	 */
	@Override
	public void run(FTPConnection conn) {
		
		this.setState(TaskState.RUNNING_STATE);
	
		/*
		 * Perform the download
		 */
		try {
			
			// config
			this.configureConnection(conn);
			
			// If configuration left the task in any state other than running, nothing is
			// downloaded and success is never set, but completion and the callback below still
			// happen.
			if (!this.getState().equals(TaskState.RUNNING_STATE)) {
				logger.debug("Task cancelled [" + this.toString() + "]");
			} else {	
				
				// configuration
				configureMultipleUploads(conn);
				setupProgressMonitoring(result.getNotifyInterval());
				
				FileFilter filter = result.getFilter();
				// An explicit FileFilter wins; the wildcard is used only when no filter is set,
				// and when both are null mget receives a null filter.
				if (filter == null && result.getWildcard() != null)
					filter = new WildcardFilter(result.getWildcard());
				
				// A null remote directory falls back to the directory the connection context
				// currently holds.
				String rdir = result.getRemoteDir() == null ? 
						getContext().getRemoteDirectory() : result.getRemoteDir();
				conn.getClient().mget(
						rdir,
						result.getLocalDir(), 
						filter, 
						result.isRecursive());					

				result.setSuccessful(true);
				
				this.setState(TaskState.COMPLETED_SUCCESS_STATE);
				conn.setLastUsedTime(System.currentTimeMillis());	
			}
		} catch (Throwable t) {
			logger.error(this.toString() + " failed", t);
			result.setThrowable(t);
			this.setState(TaskState.COMPLETED_FAILURE_STATE);
		} 
		
		// Reached after success, failure and skip alike, so anything waiting on the result is
		// released whatever the outcome.
		result.notifyComplete();
		result.setLocalContext(getContext());
		
		// call the callback
		if (callback != null) {
			try {		
				callback.onDownloadMultiple(result);
			} catch (Throwable t) {
				// A throwing callback is reported to the processor instead of propagating, so the
				// result still gets ended below.
				taskProcessor.notifyError(result, t);
			}
		}
		
		result.setLocalContext(null);
		try {
			// endAsync runs only once, whether the caller or this thread gets there first.
			if (!result.endAsyncCalled())
				result.endAsync();
		} catch (Throwable t) {
			taskProcessor.notifyError(result, t);
		}
	}

}
