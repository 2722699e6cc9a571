package com.ibm.de.mainz.dorvemex;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPOutputStream;
import com.enterprisedt.net.ftp.FTPReply;
import com.enterprisedt.util.debug.Logger;
import com.ibm.de.mainz.crypto.AesOutputStream;
import com.ibm.de.mainz.crypto.InvalidKeyException;
import com.ibm.de.mainz.exceptions.FtpServerException;
import com.ibm.de.mainz.java.io.SliceInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Transfer threads reads file slices from the job list and transfers them
 * to the ftp server.<br>
 * Some kind of simple transfer retry is done by counting the slices this
 * thread couldn't transfer to the server.<br>
 * The threads are controlled by the FileTransfer monitor and will
 * terminate if there are no more jobs in the job list.
 * 
 */
public class FileTransferThread extends Thread {

	/** Represents the controller of the transfer */
	private FileTransfer monitor;
	
	/** internal thread id*/
	private int threadid;

	/** data structure with information about files to transfer.*/
	private TransferData tdata;

	/**
	 * The number of consecutive problems this thread counted.<br> 
	 * If the number reaches the configured maximum retry count the
	 * thread stops.
	 */
	private int problemCount;
	
	private int maxRetry;
	
	private AppData appdata;
	
	private FTPClient ftp;
	
	private Logger log;
	
	private boolean aborted;
	
	
	/**  
	 * Create the thread.<br>
	 * Transfer threads are created and run from the {@link FileTransfer}
	 * main class.<br>
	 * For each thread there is a name given like <br>transfer-X<br>
	 * where X is the id give as parameter to this constructor.
	 * @param group the thread group of the transfer threads.
	 * @param monitor the reference to the monitor object.
	 * @param threadid the id of this thread
	 * @param tdata the information data for the transfer.
	 */
	public FileTransferThread(ThreadGroup group, FileTransfer monitor, int threadid, TransferData tdata) {
		super(group, "transfer-" + threadid);
		this.monitor = monitor;
		this.threadid = threadid;
		this.tdata = tdata;
		this.appdata = AppData.getAppData();
		this.log = Logger.getLogger(this.getClass());
		this.maxRetry = appdata.getThreadMaxRetry();
		this.aborted = false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		problemCount = 0;
		try {
			// The outer loop reconnects after each connection loss; it ends once the queue is
			// empty or maxRetry failed slices in a row have happened.
			while (problemCount < maxRetry && monitor.slicesAvailable()) {
				// Connection is closed. We try to connect first
				try {
					// A new connection starts unaborted, so slices after a dropped one can succeed.
					aborted = false;
					// get ftp connection
					ftp = FtpServer.getFtpServer().getFtpClient();
					FileSlice slice = null;
					//only take a slice from the queue while we have an open connection
					while (ftp != null && (slice = monitor.getSliceForTransfer()) != null) {
						if(transferSlice(slice)) {
							problemCount = 0;
						} else {
							problemCount++;
							// The wait happens only after a failure; an interrupt during the sleep
							// ends the thread through the outer catch.
							sleep(appdata.getWaitUploadProblem() * 1000L);
						}
					}
				} catch (FtpServerException e) {
					// we couldn't connect
					// lets wait and then try it again
					log.error("thread " + threadid + ": can not connect to server: " + e.getMessage());
					sleep(appdata.getWaitConnectRetry() * 1000L);
				}
			}
		} catch (InterruptedException e) {
			//nothing to do
		}
		try {
			if (ftp != null) {
				ftp.quitImmediately();
			}
		} catch (Exception e) {
			//that's to ensure that the socket is closed 
			log.info("thread " + threadid + ": problem with quit: " + e.getMessage());
		}
		ftp = null;
		log.info("thread " + threadid + ": done");
	}

	/**
	 * Stream the slice from the source file to the target file.<br>
	 * Steps:<br>
	 * Open the source file<br>
	 * If compression is requested for the transfer, gzip the 
	 * output stream.<br>
	 * If encryption is requested for the transfer, aes encrypt
	 * the output stream.<br>
	 * Open the remote output stream and transfer the data.<br>
	 * Check for transfer success und update the slice status, <br>
	 * close the source and target streams.<br>
	 * @param slice the data about the slice.
	 * @return true when transfer was successful
	 */
	private boolean transferSlice(FileSlice slice) {
		try {
			//reset status
			slice.setError(false);
			// SliceInputStream limits reading to blocksize bytes starting at startat in the source
			// file.
			BufferedInputStream sin = new BufferedInputStream(
					         	new SliceInputStream(
					         			new FileInputStream(slice.getFile()),
					         			slice.getStartat(),
					         			slice.getBlocksize()), appdata.getTransferBlockSize());
			FTPOutputStream ftpout = new FTPOutputStream(ftp, appdata.getUpload_directory() + "/" + slice.getServerfile());
			FilterOutputStream sout = new BufferedOutputStream(ftpout, 4096);
			if (tdata.isEncrypted()) {
				AesOutputStream aes = new AesOutputStream(appdata.getAesKeyLength());
				// A new key and IV are made for each upload attempt and stored on the slice, so a
				// retried slice carries the key of its last attempt.
				slice.setAeskey(aes.getKey());
				slice.setAesiv(aes.getIv());
				// Encryption wraps the FTP stream first and gzip wraps that, so data is compressed
				// before it is encrypted. Reversing the order would compress ciphertext.
				sout = aes.getCipherOutputStream(sout);
			}
			if (tdata.isCompressed()) {
				sout = new GZIPOutputStream(sout);
			}
			int read;
			byte[] block = new byte[4096];
			while ((read = sin.read(block)) > 0 && !aborted) {
				sout.write(block, 0, read);
				// The count is in source bytes, before compression or encryption, so it matches
				// filesizes in the status messages.
				slice.addTransfered(read);
			}
			sin.close();
			sout.flush();
			// The FTP reply is read only after close, because the server sends the
			// transfer-complete code once the data stream has ended.
			sout.close();
			FTPReply reply = ftp.getLastReply();
			if (! reply.getReplyCode().matches("2..")) {
				throw new FTPException("Transfer failed: " + reply.getRawReply());
			}
			if (aborted) {
				slice.setErrortext("transfer was aborted");
				log.info("thread " + threadid + ": transfer was aborted");
			} else {
				slice.setDone(true);
			}
		} catch (FileNotFoundException fe) {
			log.error("thread " + threadid + ": can it read source file: " + fe.getMessage());
			monitor.abortTransfer();
			// Setting aborted makes the thread drop its connection; together with abortTransfer,
			// no more slices are started.
			aborted = true;
		} catch (IOException ie) {
			log.error("thread " + threadid + ": io problem: " + ie.getMessage());
			// The slice is put back in the queue (or the transfer is aborted) before the
			// connection is dropped below.
			monitor.queueForRetry(slice);
			slice.setErrortext(ie.getMessage());
			aborted = true;
		} catch (FTPException fe) {
			log.error("thread " + threadid + ": transfer problem " + fe.getMessage());
			monitor.queueForRetry(slice);
			slice.setErrortext(fe.getMessage());
			aborted = true;
		} catch (InvalidKeyException ie) {
			log.error("thread " + threadid + ": invalid encryption requested: " + ie.getMessage());
			monitor.abortTransfer();
			aborted = true;
		} catch (Exception e) {
			// Other exceptions leave aborted false, so the slice is neither done nor requeued and
			// the transfer fails in calculateTransferStatus.
			log.error("thread " + threadid + ": unexpected exception", e);
		}
		//if aborted or autoclosing enabled, then try to close connection
		if (aborted || appdata.isAutoclose()) {
			try {
				ftp.quitImmediately();
			} catch (Exception e) {
				log.error("thread " + threadid + ": problem closing connection: " + e.getMessage());
			}
			ftp = null;
		}

		return !aborted;
	}


	/**
	 * @return the threadid
	 */
	public int getThreadid() {
		return threadid;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Thread#interrupt()
	 */
	@Override
	public void interrupt() {
		//tell the transfer routine to stop
		aborted = true;

		//try to terminate actual upload
		try {
			// ftp can be null between connections; the exception that causes is ignored here.
			ftp.cancelTransfer();
		} catch (Exception e) {
			//ignore all problems
		}
		
		// super.interrupt wakes the thread from sleep so run can leave its loops.
		super.interrupt();
	}

	

}
