/*
 * Asks the server whether a single remote file exists and reports the boolean through an
 * ExistsResult and an optional callback. run marks the task running and configures the connection.
 * Unless the state has changed by then, it queries the client and records the answer. It then
 * signals completion, calls onExists with the local context attached, clears the context and ends
 * the result if the caller has not.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ExistsResult;
import com.enterprisedt.util.debug.Logger;

/**
 * Check whether a remote file exists
 *
 */
public class ExistsTask extends Task {
	
	private static Logger logger = Logger.getLogger("ExistsTask"); 

	private ExistsResult result;
	private AsyncCallback.Exists callback;

	/**
	 * Create the task 
	 */
	public ExistsTask(FTPTaskProcessor taskProcessor, 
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
				// convertPath may first change the connection into the file's directory and pass
				// only the file name, when the context asks for it; otherwise the path is passed
				// unchanged.
				boolean exists = conn.getClient().exists(conn.convertPath(result.getRemoteFileName()));
				// A false answer is still a successful check; only a thrown exception marks
				// failure.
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
