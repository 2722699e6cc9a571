/*
 * Sends one command to the server through the connection's client and stores the server's reply
 * string in an ExecuteCommandResult. run follows the shared task sequence: mark running, configure
 * the connection, skip the work if the state has changed, then record success or the thrown error.
 * After that it signals completion, calls onCommandExecuted with the local context attached,
 * clears the context and ends the result. cancel succeeds only for a task that has not started.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ExecuteCommandResult;
import com.enterprisedt.util.debug.Logger;

/**
 * Execute a command on the server
 *
 */
public class ExecuteCommandTask extends Task {
	
	private static Logger logger = Logger.getLogger("ExecuteCommandTask"); 

	private ExecuteCommandResult result;
	private AsyncCallback.ExecuteCommand callback;

	/**
	 * Create the task
	 */
	public ExecuteCommandTask(FTPTaskProcessor taskProcessor, 
			ExecuteCommandResult result, AsyncCallback.ExecuteCommand callback) {

		super(taskProcessor, TaskType.EXECUTE_COMMAND, result);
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
		 * Execute the command
		 */
		try {	
			// config
			this.configureConnection(conn);
			
			if (!this.getState().equals(TaskState.RUNNING_STATE)) {
				logger.debug("Task cancelled [" + this.toString() + "]");
			} else {	
				// The reply text becomes the result; an exception here skips the success marking
				// and is captured in the catch below.
				String res = conn.getClient().executeCommand(result.getCommand());
				result.setResult(res);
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
		// The context is attached only while the callback runs and is cleared right after it.
		result.setLocalContext(getContext());
		
		// call the callback
		if (callback != null) {
			try {		
				callback.onCommandExecuted(result);
			} catch (Throwable t) {
				// A throwing callback goes to the processor instead of propagating, so endAsync
				// below is still reached.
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
	 * Cancel the task
	 */
	@Override
	public boolean cancel() {
		// A pending task is discarded and true is returned; running or finished tasks return false
		// and keep their state.
		TaskState state = this.getState();
		
		if (state.equals(TaskState.PENDING_STATE)) {
			this.setState(TaskState.DISCARDED_STATE);
			return true;
		}
		
		if (state.equals(TaskState.RUNNING_STATE)) {
			// a running command cannot be cancelled
			return false;
		}
		
		return false;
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
			.append(result.getCommand())
			.append("]")					
			.toString();
	}
}
