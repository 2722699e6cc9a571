package com.ibm.de.mainz.dorvemex;

import com.enterprisedt.util.debug.Logger;
import com.ibm.de.mainz.crypto.EncryptionError;
import com.ibm.de.mainz.dorvemex.messages.SendData;
import com.ibm.de.mainz.dorvemex.messages.SendUploadInfo;
import com.ibm.de.mainz.dorvemex.messages.SendUploadReport;
import com.ibm.de.mainz.dorvemex.messages.TransferAborted;
import com.ibm.de.mainz.dorvemex.messages.TransferError;
import com.ibm.de.mainz.dorvemex.messages.TransferStarted;
import com.ibm.de.mainz.dorvemex.messages.TransferStatus;
import com.ibm.de.mainz.dorvemex.messages.TransferSuccess;
import com.ibm.de.mainz.exceptions.FtpServerException;
import com.ibm.de.mainz.util.ObservableSimple;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Main class for transfer of files to the ftp server.<br>
 * The files are sliced into smaller parts which are transfered
 * on a number of "ftp-connections".<br>
 * 
 */
public class FileTransfer extends ObservableSimple {
	
	/** data structure with information about files to transfer.*/
	private TransferData tdata;
	
	/** The total size of all files to transfer*/
	private long filesizes;
	
	/** The application data */
	private AppData appdata;
	
	/** The internal logger */
	private Logger log;
	
	/**
	 * An unique identifier for this transfer.
	 * Will be build by the given ids and some other information.
	 * It will also be the basis for the filenames on the server.
	 */
	private String transferid;

	/** The array list with all file slices to transfer.<br>
	 * 
	 */
	private ArrayList<FileSlice> slices;
	
	/** A queue with all file slices, ready to transfer .<br>
	 * If a thread is full done with a slice it will take the next
	 * from this queue.
	 */
	private LinkedBlockingQueue<FileSlice> transferjobs;
	
	/** The number of slices  */
	private int slicecount;

	/** An array with references to all threads used for transfer.<br>
	 * 
	 */
	private FileTransferThread[] transferThreads;

	/**
	 * A thread group for all transfer threads.<br>
	 * Thread groups have a lot of practical helper methods for controlling
	 * a larger number of threads.
	 */
	private ThreadGroup transferGroup;
	
	/** the overall result of the transfer. */
	private boolean transferOk;

	/**
	 * Set to true as soon as the whole process has to be cancelled.<br>
	 * Checked before each step of the transfer is started.
	 */
	private boolean transferAborted;
	
	/** The information file currently being transfered, if any. */
	private InfoFile infoFile;
	
	/** The duration of transfering the slices in milliseconds */
	private long duration;

	/** The time the transfer threads were started */
	private long transferStart;

	/** The timestamp of the last status info */
	private long lastStatusInfo;

	/** Number of bytes transfered for the last status info */
	private long lastTransfered;

	/** Interval to average the current speed */
	private long speedInterval = 0L;

	/** The current speed in bytes/millisecond */
	private double currentspeed = 0D;
	
	private int notifyInterval;

	/**
	 * Constructor.
	 * @param tdata	The data for the transfer.
	 */
	public FileTransfer(TransferData tdata) {
		this.tdata = tdata;
		this.filesizes = 0L;
		this.log = Logger.getLogger(this.getClass());
		this.transferAborted = false;
		this.infoFile = null;
		log.info("initialize file transfer for:\n" + tdata.toString());
		appdata = AppData.getAppData();
		notifyInterval = appdata.getNotifyIntervall();
		// The millisecond timestamp keeps two transfers with the same id string apart, and every
		// slice file name is built from this value.
		transferid = tdata.getIdString() + "-" + System.currentTimeMillis() + "-dorvemex";
		transferjobs = new LinkedBlockingQueue<FileSlice>();
		slices = new ArrayList<FileSlice>();
		transferGroup = new ThreadGroup("FileTransferThreads");
		slicecount = 0;
		// Slices are built here, before any thread starts, so the slice list and job queue are
		// complete when startTransfer runs and are only read afterwards.
		for (File file : tdata.getFiles()) {
			buildFileSlices(file);
		}	
	}

	/**
	 * Start the transfer proccess.<br>
	 * For most things we use the thread group.<br>
	 * The method blocks until all transfer threads are done, then
	 * the report is sent.<br>
	 * At the end the S001 info file with the transfer result is sent.
	 * @return true if the whole transfer was successful.
	 */
	public boolean startTransfer() {
		notifyObservers(new TransferStarted(transferid));
		try {
			notifyObservers(new SendUploadInfo());
			// The lock is the class object, not this instance, so abortTransfer on one transfer
			// also blocks every other FileTransfer in the same JVM.
			synchronized (this.getClass()) {
				if (transferAborted) {
					notifyObservers(new TransferAborted());
					return false;
				}
				//transfer the S000-file if transfer not aborted
				infoFile = new S000File(tdata, transferid);
			}
			// The transfer runs outside the lock so that abortTransfer can still reach infoFile
			// and call abort on it while the upload is in progress.
			infoFile.transfer();
		} catch (Exception e1) {
			notifyObservers(new TransferError());
			return false;
		}
		
		int threadnum = appdata.getThreads();
		transferThreads = new FileTransferThread[threadnum];
		FileTransferMonitorThread t_mon = new FileTransferMonitorThread(this, notifyInterval);

		//transfer files
		notifyObservers(new SendData());
		// The abort check and the thread start share one lock with abortTransfer, so an abort
		// either lands before any thread exists or finds every started thread and interrupts it.
		synchronized (this.getClass()) {
			if (transferAborted) {
				notifyObservers(new TransferAborted());
				return false;
			}
			// Clearing infoFile here keeps a later abort from calling abort on the S000 file that
			// has already been sent.
			infoFile = null;	//clear infoFile if it was successfully transfered
			log.info("start monitor thread");
			t_mon.start(); //activate monitor thread
			log.info("start transfer threads");
			transferStart = System.currentTimeMillis();
			lastStatusInfo = transferStart;
			lastTransfered = 0;
			for (int i=0; i<threadnum; i++) {
				transferThreads[i] = new FileTransferThread(transferGroup, this, i, tdata);
				transferThreads[i].start();
			}
		}
		try {
			// Threads are only created inside the block above, which returns early on abort, so
			// every array entry is non-null once this loop runs.
			for (int i=0; i<threadnum; i++) {
				transferThreads[i].join();
			}
		} catch (InterruptedException e) {
			log.error("Wait for thread completion was interupted: " + e.getMessage());
			return false;
		}
		long transferEnd = System.currentTimeMillis();
		duration = transferEnd - transferStart;
		// The monitor is stopped only after all workers have finished, so the last status messages
		// still cover the whole upload.
		t_mon.interrupt(); //stop monitor
		
		// A slice that was never taken from the queue is not done, so a thread that gives up early
		// makes the whole transfer fail.
		calculateTransferStatus();
		
		log.info("transfer of slice files " + (transferOk? "ok": "unsuccessful"));
		if (!transferOk) {
			notifyObservers(new TransferError());
		}
		
		notifyObservers(new SendUploadReport());
		// transfer S001-file
		try {
			synchronized (this.getClass()) {
				if (transferAborted) {
					notifyObservers(new TransferAborted());
					return false;
				}
				//create the infofile with the result
				infoFile = new S001File(transferid, slices, transferOk ? "OK" : "ERROR", duration);
			}
			infoFile.transfer();
			if (transferOk) {
				notifyObservers(new TransferSuccess(filesizes, duration));
			}
		} catch (FtpServerException e) {
			transferOk = false;
		} catch (EncryptionError e) {
			transferOk = false;
			notifyObservers(new com.ibm.de.mainz.dorvemex.messages.EncryptionError());
		}
		// If the slices already failed, this sends TransferError a second time; observers may see
		// it twice.
		if (!transferOk) {
			notifyObservers(new TransferError());
		}
		return transferOk;
	}

	/**
	 * @see com.ibm.de.mainz.util.ObservableSimple#hasChanged()
	 */
	@Override
	public boolean hasChanged() {
		// This always returns true, so every notifyObservers call reaches the observers without a
		// setChanged call first.
		return true;
	}

	/**
	 * Will calculate the transferOk flag. <br>
	 * This will be the logical AND over all slice status. 
	 */
	private void calculateTransferStatus() {
		boolean ok = true;
		for (FileSlice slice : slices) {
			// A slice only counts when it is done and has no error flag; an empty slice list
			// leaves ok at true.
			if (slice.isError() || (!slice.isDone())) {
				ok = false;
			}
		}
		transferOk = ok;
	}

	/**
	 * Return the next slice for transfer or null if not more slices are available.
	 * @return the next slice for transfer or null..
	 */
	protected FileSlice getSliceForTransfer() {
		return transferjobs.poll();
	}

	/**
	 * When a slice has a transfer error we queue it again.<br>
	 * If the file slice has reached the maximum number of retries the abort
	 * the whole transfer with an error.
	 * @param failed the failed slice.
	 */
	protected void queueForRetry(FileSlice failed) {
		log.debug("retry of file slice " + failed.toString());
		failed.retry();
		// The retry count goes up before the check, so with a limit of 3 a slice is uploaded at
		// most 3 times before the whole transfer is aborted.
		if (failed.getRetrycount() >= appdata.getSliceMaxRetry()) {
			log.info("file slice " + failed.toString() + " reached retry limit - abort transfer");
			abortTransfer();
		} else {
			log.info("Queue file slice " + failed.toString() + " for retry");
			// The slice goes to the end of the queue, so another thread may pick it up.
			transferjobs.add(failed);
		}
	}
	
	/**
	 * A file slice, ready for transfer, but not transfered by the thread.<br>
	 * Examples: more threads returning slices because of server errors. Slices
	 * that waiting in the memory queue while transfer was aborted
	 * @param giveback the slice to requeue.
	 */
	protected void requeueSlice(FileSlice giveback) {
		log.debug("Requeue file slice " + giveback.toString());
		transferjobs.add(giveback);
	}
	
	/**
	 * Returns true if the transfer job queue is not empty yet.
	 * @return true if more slices are to transfer.
	 */
	protected boolean slicesAvailable() {
		return !transferjobs.isEmpty();
	}

	/**
	 * Cleanup the transfer job and terminate the transfer as soon as 
	 * possible.
	 */
	public void abortTransfer() {
		// This is the same class-level lock as in startTransfer, so the flag, infoFile and thread
		// array are seen together.
		synchronized (this.getClass()) {
			transferAborted = true;
			if (infoFile != null) {
				infoFile.abort();
			}
			//threads may not be created yet
			if (transferThreads != null) {
				for (FileTransferThread t: transferThreads) {
					if (t != null) {
						t.interrupt();
					}
				}
			}
		}
	}

	/**
	 * Calculate the the blocksize regarding of the size of the source 
	 * file, the number of configured threads and the total number of 
	 * slices.<br>
	 * This is done to get a suitable slice size for each kind of file.  
	 * @param filesize the size of the original file
	 * @return the size of a slice.
	 */
	protected long calculateBlocksize(long filesize) {
		// Example: with max slices 1000, minimum 1 MB, 4 threads × multiplier 2 and default 10 MB,
		// a 40 MB file gives max(0.04 MB, max(1 MB, min(5 MB, 10 MB))) = 5 MB.
		long bs = Math.max(filesize/appdata.getMaxSlices(),
				Math.max(appdata.getBlocksize_minimum(),
				Math.min(filesize / (appdata.getThreads() * appdata.getThread_multiplier()),
				appdata.getBlocksize_default())));
		// The size is rounded to the nearest whole number of blocks and then spread evenly.
		// Example: 11 MB with a 5 MB block gives 2 blocks of about 5.5 MB, not 5 + 5 + 1 MB.
		if (filesize > bs ) {
			//spread slices evenly
			long blocks = (filesize + (bs/2))/bs;
			// Adding 1 makes blocks × bs ≥ filesize, so integer division never leaves a small
			// extra slice at the end.
			bs = filesize/blocks + 1;
		}
		log.info("blocksize = " + bs);
		return bs;
	}
	
	/**
	 * Create the file slices for a file and add them to the slice list
	 * and the transfer queue.
	 * @param transferfile The file to transfer.
	 */
	protected void buildFileSlices(File transferfile) {
		long filesize = transferfile.length();
		long blocksize = calculateBlocksize(filesize);
		filesizes += filesize;
		// A zero-length file produces no slices; its size still counts in filesizes.
		for (long startat = 0; startat < filesize; startat += blocksize) {
			// Numbering starts at S002 because S000 and S001 are taken by the info files; the
			// count runs on across all files of the transfer.
			String slicename = transferid + "-S" + String.format("%03d", slicecount + 2);
			long slicesize;
			if (startat + blocksize > filesize) {
				slicesize = filesize - startat;
			} else {
				slicesize = blocksize;
			}
			FileSlice s = new FileSlice(transferfile, slicename, startat, slicesize);
			//add slice to the lists
			slices.add(s);
			transferjobs.add(s);
			slicecount++;
		}
	}
	
	/**
	 * The number of slices for this transfer
	 * @return number of slices to transfer
	 */
	public int getNoSlices() {
		return slicecount;
	}
	
	/**
	 * The transferid for this transfer.<br>
	 * Composed like <br>
<code>&lt;id&gt;-&lt;timestamp&gt;-dorvemex</code>
	 * @return the transfer id.
	 */
	public String getTransferid() {
		return transferid;
	}

	/**
	 * the overall result of the transfer.
	 * @return true if the transfer was successful.
	 */
	public boolean isTransferOk() {
		return transferOk;
	}

	/**
	 * Prepare and send an transfer status information messages to all registered
	 * observers.<br>
	 * Information prepared is: <br>
	 * <dl>
	 * <dt>transferStart</dt><dd>When the transfer was started.</dd>
	 * <dt>totalsize</dt><dd>Total size of all slices to transfer.</dd>
	 * <dt>transfered</dt><dd>Size of the slices already transfered.</dd>
	 * <dt>slicecount</dt><dd>The number of slices for this transfer.</dd>
	 * <dt>slicesDone</dt><dd>The number of slices already transfered.</dd>
	 * <dt>threads</dt><dd>The number of still active transfer threads.</dd>
	 * <dt>currentspeed</dt><dd>The current transfer speed in bytes per milliseconds</dd>
	 * </dl>
	 */
	protected void sendTransferStatus() {
		long transfered = 0; 
		int slicesDone = 0;
		
		long now = System.currentTimeMillis();
		for (FileSlice slice : slices) {
			transfered += slice.getTransfered();
			if (slice.isDone()) {
				slicesDone++;
			}
		}

		// Speed is recalculated only after speedInterval has passed; with the default of 0 it is
		// recalculated on every status message.
		if (now - lastStatusInfo > speedInterval || currentspeed == 0D) {
			currentspeed = 0D;
			if (now - lastStatusInfo > 0) {
				// Integer division gives whole bytes per millisecond, so speeds under 1 byte/ms
				// show as 0, and the 0 forces a new calculation on the next call.
				currentspeed = (transfered - lastTransfered) / (now - lastStatusInfo);
			}
			lastTransfered = transfered;
			lastStatusInfo = now;
		}

		TransferStatus status =
			new TransferStatus(transferStart,
										filesizes,
										transfered,
										slices.size(),
										slicesDone,
										transferGroup.activeCount(),
										currentspeed);
		notifyObservers(status);
	}

	/**
	 * The total size of the files that has to be transferred. 
	 * @return the filesizes
	 */
	public long getFilesizes() {
		return filesizes;
	}

	/**
	 * The defined interval for calculate the current transfer speed.<br>
	 * Units is in seconds.
	 * @return the speedInterval
	 */
	public long getSpeedInterval() {
		// The value is stored in milliseconds; the getter and setter both work in seconds.
		return speedInterval/1000;
	}

	/**
	 * The interval for average the current transfer speed.<br>
	 * @param speedInterval the interval in seconds
	 */
	public void setSpeedInterval(long speedInterval) {
		this.speedInterval = speedInterval * 1000;
	}

	/**
	 * The interval in seconds between two status notifications.
	 * @return the notifyInterval
	 */
	public int getNotifyInterval() {
		return notifyInterval;
	}

	/**
	 * @param notifyInterval the notifyInterval to set
	 */
	public void setNotifyInterval(int notifyInterval) {
		this.notifyInterval = notifyInterval;
	}


	
}
