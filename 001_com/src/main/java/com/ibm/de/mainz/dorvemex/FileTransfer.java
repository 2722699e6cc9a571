/*
 * Splits each file of a transfer into numbered slices, uploads them with a pool of threads and
 * reports progress and results to observers. The constructor fills the slice list and a shared job
 * queue, which getSliceForTransfer, queueForRetry and requeueSlice give access to. startTransfer
 * sends the S000 info file, then starts a monitor and the worker threads and waits for all
 * workers. It finally sends the S001 report over all slices. sendTransferStatus aggregates
 * progress, interrupts stalled slices and computes speed. abortTransfer sets a flag that
 * startTransfer checks between phases under a lock on the class object.
 */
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
 * kapselt Übertragungen an den Server
 */
public class FileTransfer extends ObservableSimple {

	private TransferData tdata;
	private long filesizes;
	private AppData appdata;
	private Logger log;
	private String transferid;
	private ArrayList<FileSlice> slices;
	private LinkedBlockingQueue<FileSlice> transferjobs;
	private int slicecount;
	private boolean caching_proxy_fix;
	private FileTransferThread[] transferThreads;
	private ThreadGroup transferGroup;
	private boolean transferOk;
	private boolean transferAborted;
	private InfoFile infoFile;
	private long duration;
	private long transferStart;
	private long lastStatusInfo, lastTransfered;
	private long speedInterval = 0; // in Millisekunden
	private double currentspeed = 0.0; // zur Anzeige der letzten
										// Übertragungsgeschwindigkeit
	private int notifyInterval; // Intervall für die Benachrichtigung der Observer
	private long lastStat = 0;

	public FileTransfer(TransferData tdata) {
		this.tdata = tdata;
		filesizes = 0;
		log = Logger.getLogger(this.getClass());
		transferAborted = false;
		infoFile = null;
		log.info("initialize file transfer for:\n" + tdata.toString());
		appdata = AppData.getAppData();
		notifyInterval = appdata.getNotifyIntervall();
		caching_proxy_fix = appdata.useCachingProxyFix();
		// The millisecond timestamp makes the id differ per run; it prefixes each slice name and
		// is passed to both info files.
		transferid = tdata.getIdString() + "-" + System.currentTimeMillis()
				+ "-dorvemex";
		transferjobs = new LinkedBlockingQueue<FileSlice>();
		slices = new ArrayList<FileSlice>();
		transferGroup = new ThreadGroup("FileTransferThreads");
		slicecount = 0;
		// maximale Anzahl der Slices wird auf die Anzahl der Dateien aufgeteilt
		int maxSlices = 998 / tdata.getFiles().size();
		AppData.getAppData().setMaxSlices(maxSlices);
		log.info("set max slices to " + maxSlices);

		// alle Dateien für die Übertragung in Blöcke aufteilen
		for (File file : tdata.getFiles()) {
			buildFileSlices(file);
		}
	}

	/**
	 * Führt die Übertragung aus.<br/>
	 * Zuerst wird die Info-Datei übertragen, danach die Slices und zuletzt
	 * der Übertragungsbericht.
	 * 
	 * @return Übertragung erfolgreich oder nicht
	 */
	public boolean startTransfer() {
		notifyObservers(new TransferStarted(transferid));

		try {
			notifyObservers(new SendUploadInfo());
			// This class-object lock is shared with abortTransfer, so an abort either lands before
			// this check or finds infoFile set and aborts it. Being a class lock, it is also
			// shared by all FileTransfer instances.
			synchronized (this.getClass()) {
				if (transferAborted) {
					notifyObservers(new TransferAborted());
					return false;
				}
				infoFile = new S000File(tdata, transferid);
			}
			infoFile.transfer();
		} catch (Exception e1) {
			notifyObservers(new TransferError());
			return false;
		}

		int threadnum = appdata.getThreads();
		transferThreads = new FileTransferThread[threadnum];
		FileTransferMonitorThread t_mon = new FileTransferMonitorThread(this,
				notifyInterval);

		notifyObservers(new SendData());
		synchronized (this.getClass()) {
			if (transferAborted) {
				notifyObservers(new TransferAborted());
				return false;
			}
			// Once infoFile is cleared, abortTransfer no longer touches the finished info upload
			// and interrupts the worker threads instead.
			infoFile = null;
			log.info("start monitor thread");
			t_mon.start();
			log.info("start transfer threads");
			transferStart = System.currentTimeMillis();
			lastStatusInfo = transferStart;
			lastTransfered = 0;
			for (int i = 0; i < threadnum; i++) {
				transferThreads[i] = new FileTransferThread(transferGroup,
						this, i, tdata);
				transferThreads[i].start();
			}
		}

		// Warte bis alle threads beendet sind
		try {
			for (int i = 0; i < threadnum; i++) {
				transferThreads[i].join();
			}
		} catch (InterruptedException e) {
			log.error("Wait for thread completion was interupted: "
					+ e.getMessage());
			return false;
		}
		// duration covers only the slice phase, from thread start to the last join.
		long transferEnd = System.currentTimeMillis();
		duration = transferEnd - transferStart;
		t_mon.interrupt();
		calculateTransferStatus();

		log.info("transfer of slice files "
				+ ((transferOk) ? "ok" : "unsuccessful"));
		// A failed slice phase still sends the report, marked ERROR.
		if (!transferOk) {
			notifyObservers(new TransferError());
		}
		notifyObservers(new SendUploadReport());

		try {
			synchronized (this.getClass()) {
				if (transferAborted) {
					notifyObservers(new TransferAborted());
					return false;
				}
				infoFile = new S001File(transferid, slices, (transferOk) ? "OK"
						: "ERROR", duration);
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
		if (!transferOk) {
			notifyObservers(new TransferError());
		}
		return transferOk;
	}

	/**
	 * Always reports a change, so any hasChanged check in ObservableSimple passes for each
	 * notification.
	 */
	@Override
	public boolean hasChanged() {
		return true;
	}

	private void calculateTransferStatus() {
		// Returns true only when each slice is done and none has its error flag set. With no
		// slices at all, the result is ok.
		boolean ok = true;
		for (FileSlice slice : slices) {
			if (slice.isError() || (!slice.isDone())) {
				ok = false;
			}
		}
		transferOk = ok;
	}

	/**
	 * poll does not block; it returns null once the queue is empty.
	 */
	protected FileSlice getSliceForTransfer() {
		return transferjobs.poll();
	}

	/**
	 * Synchronized on the instance, so failures reported by several threads are handled one at a
	 * time. The active check drops reports for a slice that was already reset or finished, and
	 * after an abort nothing is requeued. With a retry maximum of 3, the third call on the same
	 * slice aborts the transfer instead of queuing it.
	 */
	protected synchronized void queueForRetry(FileSlice failed) {
		// prüfen ob slice noch als aktiv markiert ist
		if (!failed.isActive()) {
			return;
		}

		// keine Wiederholung, wenn Übertragung abgebrochen wurde
		if (transferAborted) {
			return;
		}

		log.debug("retry of file slice " + failed.toString());
		failed.retry();
		if (failed.getRetrycount() >= appdata.getSliceMaxRetry()) {
			log.info("file slice " + failed.toString()
					+ " reached retry limit - abort transfer");
			abortTransfer();
		} else {
			log.info("Queue file slice " + failed.toString() + " for retry");
			transferjobs.add(failed);
		}
	}

	/**
	 * Puts the slice back without counting an attempt or changing its state.
	 */
	protected void requeueSlice(FileSlice giveback) {
		log.debug("Requeue file slice " + giveback.toString());
		transferjobs.add(giveback);
	}

	protected boolean slicesAvailable() {
		return (!transferjobs.isEmpty());
	}

	public void abortTransfer() {
		synchronized (this.getClass()) {
			log.info("abort transfer");
			transferAborted = true;
			if (infoFile != null) {
				infoFile.abort();
			}
			// Threads existieren erst nach Übertragung der Info-Datei
			if (transferThreads != null) {
				for (FileTransferThread t : transferThreads) {
					t.interrupt();
				}
			}
		}
	}

	/**
	 * Starts from the default size and lowers it to the per-thread share
	 * filesize/(threads*multiplier). It then raises the size to the minimum and to
	 * filesize/maxSlices, and caps it by the maximum when that is not below the minimum. Example:
	 * filesize 1000, maxSlices 100, minimum 50, default 300, 2 threads times 2 and maximum 400
	 * give bs 250, then 4 blocks and bs 251.
	 */
	protected long calculateBlocksize(long filesize) {
		long bs = Math.max(filesize / appdata.getMaxSlices(),
				Math.max(appdata.getBlocksize_minimum(),
						Math.min(filesize
								/ (appdata.getThreads() * appdata
										.getThread_multiplier()),
								appdata.getBlocksize_default())));

		log.debug("filesize=" + filesize + " blocksize=" + bs);
		log.debug("maxslices=" + appdata.getMaxSlices());
		log.debug("blocksize minimum=" + appdata.getBlocksize_minimum()
				+ "  default=" + appdata.getBlocksize_default() + "  maximum="
				+ appdata.getBlocksize_maximum());
		log.debug("threads=" + appdata.getThreads()
				+ "  thread multiplier=" + appdata.getThread_multiplier());

		if (appdata.getBlocksize_maximum() >= appdata
				.getBlocksize_minimum()) {
			if (bs > appdata.getBlocksize_maximum()) {
				bs = appdata.getBlocksize_maximum();
			}
		}

		// Rounds to the nearest block count. A single block larger than half the minimum is split
		// in two: with filesize 60 and minimum and bs both 50, the count goes from 1 to 2 and bs
		// becomes 31. A zero-byte file gives 0 blocks and bs stays unchanged.
		long blocks = (filesize + bs / 2) / bs;
		if (blocks == 1 && filesize > appdata.getBlocksize_minimum() / 2) {
			blocks = 2;
		}

		// bs anpassen
		if (filesize > bs) {
			bs = (filesize / blocks) + 1;
		}
		log.info("blocksize = " + bs);
		return bs;
	}

	/**
	 * An empty file adds to filesizes but yields no slices. Names use the running count plus two,
	 * zero-padded to three digits, so numbering starts at S002 and continues across files.
	 */
	protected void buildFileSlices(File transferfile) {
		long filesize = transferfile.length();
		long blocksize = calculateBlocksize(filesize);
		filesizes += filesize;
		long startat = 0;
		while (startat < filesize) {
			String slicename = transferid
					+ "-S"
					+ ((slicecount > 100) ? String.format("%d", slicecount + 2)
							: String.format("%03d", slicecount + 2));

			long slicesize = ((startat + blocksize) > filesize) ? (filesize - startat)
					: blocksize;
			FileSlice s = new FileSlice(transferfile, slicename, startat,
					slicesize);
			slices.add(s);
			transferjobs.add(s);
			startat += blocksize;
			slicecount++;
		}
	}

	public int getNoSlices() {
		return slicecount;
	}

	public String getTransferid() {
		return transferid;
	}

	public boolean isTransferOk() {
		return transferOk;
	}

	protected void sendTransferStatus() {
		long transfered = 0;
		int slicesDone = 0;
		long now = System.currentTimeMillis();
		StringBuffer report = new StringBuffer(200);
		long deadTransferTimeout = appdata.getDeadTransferTimeout();

		if (lastStat == 0) {
			lastStat = now;
		}
		for (FileSlice slice : slices) {
			transfered += slice.getTransfered();
			if (slice.isDone()) {
				slicesDone++;
			}
			if (slice.isActive()) {
				report.append(slice.getShortDescription());
				report.append("\n");
				// Both sides are in seconds. On timeout the slice's thread is interrupted and the
				// slice itself is left as it is.
				if (slice.getTimeToLastUpdate() > deadTransferTimeout) {
					log.error("dead transfer  slice " + slice.getServerfile()
							+ " abort transfer");
					FileTransferThread ftt = slice.getThread();
					if (ftt != null) {
						ftt.interrupt();
					}
				}
				// Each slice that is active more than 30 s after lastStat gets a STAT through its
				// thread. lastStat is reset only after the loop, so all active slices are covered
				// in the same pass.
				if (now - lastStat > 30000) {
					slice.getThread().sendStat(); // sende jede Halbe Minute für
													// jeden Slice ein STAT
				}
			}
		}
		log.debug("TransferStatus " + now + ":\n" + report);

		if (now - lastStat > 30000) { // nächste halbe Minute neu anfangen
			lastStat = now;
		}

		// Speed is recomputed after the interval or while it is still zero, in bytes per
		// millisecond with long division: 50000 bytes in 2000 ms gives 25.0. A negative delta, as
		// after retry resets a slice's progress, is clamped to 0.
		if (now - lastStatusInfo > speedInterval || currentspeed == 0.0) {
			currentspeed = 0.0;
			if (now - lastStatusInfo > 0L) {
				currentspeed = (transfered - lastTransfered)
						/ (now - lastStatusInfo);
			}
			if (currentspeed < 0) {
				currentspeed = 0;
			}
			lastTransfered = transfered;
			lastStatusInfo = now;
		}

		TransferStatus status = new TransferStatus(transferStart, filesizes,
				transfered, slices.size(), slicesDone,
				transferGroup.activeCount(), currentspeed);
		notifyObservers(status);
	}

	public long getFilesizes() {
		return filesizes;
	}

	/**
	 * The interval is stored in milliseconds but set and read in seconds, so 5 is stored as 5000.
	 */
	public long getSpeedInterval() {
		return speedInterval / 1000L;
	}

	public void setSpeedInterval(long speedInterval) {
		this.speedInterval = speedInterval * 1000L;
	}

	public int getNotifyInterval() {
		return notifyInterval;
	}

	public void setNotifyInterval(int notifyInterval) {
		this.notifyInterval = notifyInterval;
	}

	public boolean useCaching_proxy_fix() {
		return caching_proxy_fix;
	}

	public void setCaching_proxy_fix(boolean caching_proxy_fix) {
		this.caching_proxy_fix = caching_proxy_fix;
	}
}
