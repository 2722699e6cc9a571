/*
 * Opens a remote file as an input stream on a pooled connection, hands the stream to the caller,
 * and keeps the task thread blocked until the transfer is reported complete. run picks an SFTP or
 * FTP stream from the context protocol and registers this task as the stream's monitor. It stores
 * the stream in the result and passes it to onDownloadingStream, then waits on lock until
 * transferComplete sets transferDone and notifies. After that, completion, the final callback and
 * endAsync follow the same order as in the other tasks.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPInputStream;
import com.enterprisedt.net.ftp.FileTransferInputStream;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.TransferDirection;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.DownloadStreamResult;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;
import com.enterprisedt.net.ftp.ssh.SSHFTPInputStream;
import com.enterprisedt.util.debug.Logger;

/**
 * Download a file from an FTP server as a stream
 *
 */
public class DownloadStreamTask extends SingleTransferTask {
	private static Logger logger = Logger.getLogger("DownloadStreamTask");
	private AsyncCallback.DownloadStream callback;
	private DownloadStreamResult streamResult;
	/**
	 * Guards transferDone; both the check in run and the update in transferComplete happen while
	 * holding it, so a completion signal cannot fall between the check and the wait.
	 */
	private Object lock = new Object();
	private boolean transferDone = false;
	
	/**
	 * Create the task 
	 */
	public DownloadStreamTask(FTPTaskProcessor taskProcessor, 
			DownloadStreamResult result, AsyncCallback.DownloadStream callback) {
		
		super(taskProcessor, result, TaskType.DOWNLOAD_STREAM);
		this.callback = callback;
		this.streamResult = result;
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
			.append("=>stream]")					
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
			
			if (!this.getState().equals(TaskState.RUNNING_STATE)) {
				logger.debug("Task cancelled [" + this.toString() + "]");
			} else {		
				
				// configuration
				setupProgressMonitoring(result.getNotifyInterval());
				
				FileTransferInputStream fti = null;				
				// SFTP needs the SSH client and stream types; every other protocol casts the
				// client to FTPClient, so the client must really be of that type.
				if (getContext().getProtocol().equals(Protocol.SFTP)) {
					// convertPath may change the connection into the file's directory and return
					// just the file name when the context asks for it; otherwise the path is used
					// as given.
					SSHFTPInputStream in = 
						new SSHFTPInputStream(
								(SSHFTPClient)conn.getClient(), 
								conn.convertPath(result.getRemoteFileName()));
					// The task itself receives the stream's monitor notifications, at the client's
					// configured interval.
					in.setMonitor(this, conn.getClient().getMonitorInterval());			
					fti = in;
				} else {
					FTPInputStream in = 
						new FTPInputStream(
								(FTPClient)conn.getClient(), 
								conn.convertPath(result.getRemoteFileName()));
					in.setMonitor(this, conn.getClient().getMonitorInterval());			
					fti = in;
				}
				
				// pass the stream to the caller
				((DownloadStreamResult)result).setInputStream(fti);
				// The context is attached before the first callback so that code can use it while
				// reading the stream; it is cleared again after the final callback.
				result.setLocalContext(this.getContext());
				if (callback != null)
					callback.onDownloadingStream(
						fti, 
						(DownloadStreamResult)result);
				
				/*
				 * Now we have finished starting the transfer, all subsequent 
				 * state changes are controlled using the lock
				 */
				synchronized(lock) {
					try {
						// stay in this thread until the stream transfer is done
						if (!transferDone) {
							logger.debug("Waiting until stream transfer complete");
							lock.wait();
							logger.debug("Lock released");
						}

						result.setSuccessful(true);						
						this.setState(TaskState.COMPLETED_SUCCESS_STATE);
					} catch (InterruptedException ex) {
						logger.error("Wait for task completion", ex);
					}
				}				
				
				conn.setLastUsedTime(System.currentTimeMillis());	
			}
		} catch (Throwable t) {
			// On failure t is recorded both as the result's throwable and as the input stream's
			// failure.
			logger.error(this.toString() + " failed (releasing lock)", t);
			result.setThrowable(t);
			this.setState(TaskState.COMPLETED_FAILURE_STATE);
			((DownloadStreamResult)result).setInputStreamFailure(t);
		} 
		
		// Runs for both the success path and the failure path, before the final onDownloadStream
		// callback.
		result.notifyComplete();
		
		// call the callback
		if (callback != null) {
			try {		
				callback.onDownloadStream(streamResult);
			} catch (Throwable t) {
				taskProcessor.notifyError(result, t);
			}
		}
		
		result.setLocalContext(null);
		try {
			// endAsync runs only once, whether the caller or this thread gets there first.
			if (!streamResult.endAsyncCalled())
				streamResult.endAsync();
		} catch (Throwable t) {
			taskProcessor.notifyError(result, t);
		}
	}	
	
	/**
	 * Override to release lock when transfer complete
	 *
	 * @param direction
	 * @param remoteFile
	 */
	@Override
	public void transferComplete(TransferDirection direction, 
			String remoteFile) {
		synchronized(this.lock)	{	
			// Parent handling runs first; the flag and notifyAll follow under the same lock that
			// run holds while it checks and waits.
			super.transferComplete(direction, remoteFile);
			logger.debug("Stream transfer complete - notifying task [" +
					remoteFile + "]");
		   	this.transferDone = true;
		   	this.lock.notifyAll();
		}
	}
}
