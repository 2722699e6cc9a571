/*
 * Worker thread that repeatedly takes a file slice from the shared FileTransfer monitor, reads
 * only that slice's byte range and streams it to the upload directory through an MD5 digest and
 * optional AES and gzip layers. run keeps going until the monitor has no slices left or failures
 * in a row reach the retry limit, and it reuses one FTP client across slices unless autoclose is
 * set. A failed slice goes back to the monitor for retry, and its client is returned as bad. When
 * closing the stream times out or the caching proxy fix is on, extra connections send SIZE
 * commands to judge whether the server got all data.
 */
package com.ibm.de.mainz.dorvemex;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPOutputStream;
import com.enterprisedt.net.ftp.FTPProgressMonitorEx;
import com.enterprisedt.net.ftp.FTPReply;
import com.enterprisedt.net.ftp.TransferDirection;
import com.enterprisedt.util.debug.Logger;
import com.ibm.de.mainz.crypto.AesOutputStream;
import com.ibm.de.mainz.crypto.InvalidKeyException;
import com.ibm.de.mainz.exceptions.FtpServerException;
import com.ibm.de.mainz.java.io.SliceInputStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

/**
 * Transfer thread - takes slices and uploads them to the ftp server,
 * optionally encrypted and compressed
 *
 */
public class FileTransferThread extends Thread implements FTPProgressMonitorEx {


	private FileTransfer monitor;
	private int threadid;
	private TransferData tdata;
	/**
	 * Failures in a row; reset to 0 after each successful slice, so maxRetry limits consecutive
	 * failures, not total ones.
	 */
	private int problemCount;
	private int maxRetry;
	private AppData appdata;
	private FTPClient ftp;
	
	private Logger log;
	/**
	 * Set by abortTransfer, possibly from another thread, and polled by the copy loop and by
	 * wait_for_completion; reset at the start of every slice.
	 */
	private boolean aborted;
	private FileSlice slice;

	private boolean transfer_is_complete = false;
	
	

	/**
	 * The thread is named "transfer-<threadid>"; the retry limit is read once here, so later
	 * changes in AppData do not affect a running thread.
	 */
	public FileTransferThread(ThreadGroup group, FileTransfer monitor, int threadid, TransferData tdata) {
		super(group, "transfer-"+threadid);
		this.monitor = monitor;
		this.threadid = threadid;
		this.tdata = tdata;
		this.appdata = AppData.getAppData();
		this.log = Logger.getLogger(getClass());
		
		this.maxRetry = appdata.getThreadMaxRetry();
		this.aborted = false;
	}
	

	@Override
	public void run()  {
		
		
		
		this.problemCount = 0;
		this.slice = null;
		try {
			while(problemCount < maxRetry && monitor.slicesAvailable() ) {
				slice = monitor.getSliceForTransfer();
				// No slice this time; the loop re-checks slicesAvailable rather than ending.
				if (slice == null) {
					continue;
				}
				
				// connect hands back the same client while it is still connected, so consecutive
				// slices share one session.
				this.ftp = connect(ftp);
				slice.setThread(this);

				if (transferSlice()) {
					problemCount = 0;
					slice.setThread(null);
					if (appdata.isAutoclose()) {
						try {
							ftp.quit();
							FtpServer.getFtpServer().returnFtpClient(ftp);
							ftp = null;
						} catch (Exception e) {
							log.error("thread "+threadid+": ftp.quit", e);
						}
					}
				} else {
					problemCount++;
					slice.setThread(null);
					monitor.queueForRetry(slice);
					// Cleared before sleeping so that an interrupt during the sleep does not
					// requeue this slice a second time after the loop.
					slice = null;
					Thread.sleep(appdata.getWaitUploadProblem()*1000L);
					// The client is returned as bad and dropped, so the next slice opens a new
					// connection.
					FtpServer.getFtpServer().returnBadFtpClient(ftp);
					ftp = null;
				}
				slice = null;
			}
		} catch (InterruptedException e) {
		} catch (FTPException e) {
			// Reached when connect gives up; the slice taken in this round is still set and is
			// requeued below.
			ftp = null;
		}
		
		FtpServer.getFtpServer().returnFtpClient(ftp);

		// slice still assigned after an error -> queue it again
		// for retry
		if (slice != null) {
			monitor.queueForRetry(slice);
		}
		
	
		ftp = null;
		log.info("thread "+threadid+": done");
		
	}
	

	/**
	 * Tries getConnectMaxRetry()+1 times, because count runs from 0 to the limit inclusive, and
	 * throws FTPException when every attempt fails.
	 */
	private FTPClient connect(FTPClient old_ftp_client) throws InterruptedException, FTPException {
		AppData appdata = AppData.getAppData();
		
		FTPClient ftp_client = null;

		// use old connection if it still exists ...
		if (old_ftp_client != null) {
			if (old_ftp_client.connected()) {
				return old_ftp_client;
			}
		}
		
		for (int count = 0 ; count <= appdata.getConnectMaxRetry() ; count ++) {
			
			try {
				// With the caching proxy fix on, the proxy-specific transfer timeout is used
				// instead of the normal one.
				ftp_client = FtpServer.getFtpServer().getFtpClient(
						monitor.useCaching_proxy_fix()
						? appdata.getFtp_server_transfer_timeout_caching_proxy()
						: appdata.getFtp_server_transfer_timeout());
				ftp_client.setId("thread "+threadid);
				// 524288 bytes, i.e. a 512 KiB network buffer.
				ftp_client.setNetworkBufferSize(524288);
				if (ftp_client != null) {
					return ftp_client;
				}
			} catch (FtpServerException e) {
				log.error("thread "+threadid+": can not connect to server: "+e.getMessage());
			}

			// wait between 1 second and 1 + appdata.getWaitConnectRetry() seconds 

			Random rand = new Random();
			// Sleep is 1000 ms plus a random part below waitConnectRetry*1000; with a value of 5
			// this gives 1000 to 5999 ms, which spreads out reconnects of parallel threads.
			long sleeptime = 1000 + rand.nextInt( (int) appdata.getWaitConnectRetry()*1000);
			
			log.info("thread "+threadid+": sleep "+sleeptime+"ms");

			Thread.sleep(sleeptime);
			
			ftp_client = null;
		}
		
		throw new FTPException("can not connect to ftp server after "+appdata.getConnectMaxRetry()+" retries");
		
	}
	
	
	private boolean transferSlice() {
		
		try { 
			aborted = false;
			// Becomes true only when closing the stream failed but a SIZE check showed the full
			// slice on the server; the reply-code check is then skipped.
			boolean dead_but_ok = false;
			boolean done_with_all_data = false;
			
			log.info("thread "+threadid+" start transfer "+slice.getShortDescription());
			
			slice.setError(false);
			slice.setActive();
			
			// create input stream from slice
			BufferedInputStream sin = new BufferedInputStream(
				
					// read only the slice range (start/size) of the file
					new SliceInputStream(new FileInputStream(slice.getFile()), slice.getStartat()
							, slice.getBlocksize())
					
					// file will be closed by the wrapper
					,appdata.getTransferBlockSize()
					
					);

			// file - to be transfered to server
			FTPOutputStream ftpout=new FTPOutputStream(ftp,appdata.getUpload_directory()+"/"+slice.getServerfile());
			// Progress is reported every 1024 bytes through bytesTransferred, which stores the
			// bytes sent so far as the slice's server file size used by the SIZE checks.
			ftpout.setMonitor(this, 1024L);
			
			// compute md5 sum
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// Writes pass through gzip first, then AES, then this digest, so the MD5 covers the
			// bytes as actually sent to the server.
			FilterOutputStream sout = new DigestOutputStream(ftpout, md5);

			// create encrypting stream?
			if (tdata.isEncrypted()) {
				AesOutputStream aes = new AesOutputStream(appdata.getAesKeyLength());
					// Key and IV are stored on the slice, the only place they are kept for this
					// slice's data.
					slice.setAeskey(aes.getKey());
					slice.setAesiv(aes.getIv());
				sout = aes.getCipherOutputStream(sout);
			}
			
			// create zip stream?
			if (tdata.isCompressed()) {
				sout = new GZIPOutputStream(sout);
			}
			
			//create data buffer
			
			byte[] block = new byte[4096];
			int read;

			try {
				// copy input to output
				while ((read = sin.read(block)) > 0 && !aborted) {
					sout.write(block, 0, read);

					// Counts input bytes read from the file, before compression or encryption.
					slice.addTransfered(read);
				}
				log.debug("thread "+threadid+": all data written to ftp stream");
				// Also set when the loop ended because aborted was set; only an exception while
				// copying leaves it false.
				done_with_all_data = true;
			} finally {
				
				log.debug("thread "+threadid+": close input stream");
				try {
					sin.close();
				} catch (Exception e) {
					log.error("thread "+threadid+": can not close input file stream: "+e.getMessage());
				}

				// Pushes buffered data down to the FTP stream before the optional server-side
				// wait.
				sout.flush();
				
				if (monitor.useCaching_proxy_fix()) {
					wait_for_completion();
				}
				
				log.debug("thread "+threadid+": close output stream");
				try {
					sout.close();
				} catch (Exception e) {
					log.error("thread "+threadid+": can not close ftp filestream: "+e.getMessage());

					
					// A "Read timed out" after all data was written is checked against the server
					// size and switches the monitor to the caching proxy fix for later transfers.
					if (done_with_all_data && e.getMessage().equals("Read timed out")) {
						dead_but_ok = check_size_on_server();
						monitor.setCaching_proxy_fix(true);
					}
				}
				// Taken after close, so bytes written during a successful close, such as the gzip
				// trailer, are included in the digest.
				slice.setDigest(md5.digest());
			}
			
			// stream could not be closed - but file size of
			// uploaded file matches the slice
			if (dead_but_ok) {
			} else {
				// check for reply: must be 2xx
				FTPReply reply = ftp.getLastReply();
				
				// The reply code must be three characters starting with 2, e.g. "226"; anything
				// else fails the slice.
				if (! reply.getReplyCode().matches("2..")) {
					log.error("thread "+threadid+" transfer failed "+reply.getRawReply());
					
					throw new FTPException("Transfer failed: "+reply.getRawReply());
				}
			}
			
			// The transfer reached this point without an exception, but the copy loop may still
			// have stopped early because of an abort.
			if (aborted) {
				slice.setErrortext("transfer was aborted");
				log.info("thread "+threadid+": transfer was aborted");
			} else {
				log.info("thread "+threadid+": transfer done");
				// everything ok 
				slice.setDone(true);
			}
		} catch (FileNotFoundException e) {
			log.error("thread "+threadid+": can not read source file: "+e.getMessage());
			// A missing source file or, below, an invalid key aborts the whole transfer through
			// the monitor; other errors only mark this slice.
			monitor.abortTransfer();
			aborted = true;
		} catch (IOException e) {
			log.error("thread "+threadid+": io problem: "+e.getMessage());
			slice.setErrortext(e.getMessage());
			aborted = true;
		} catch (FTPException e) {
			log.error("thread "+threadid+": transfer problem "+e.getMessage());
			slice.setErrortext(e.getMessage());
			aborted = true;
		} catch (InvalidKeyException e) {
			log.error("thread "+threadid+": invalid encryption requested: "+e.getMessage());
			monitor.abortTransfer();
			aborted = true;
		} catch (Exception e) {
			log.error("thread "+threadid+": unexpected exception",e);
			slice.setErrortext(e.getMessage());
			aborted = true;
		}
			
		

		// False for any error or abort, which makes run requeue the slice and count a problem.
		return ! aborted;
		

	}
	
	/*
	 * wait for completion of upload to server
	 */
	
	private boolean wait_for_completion() {
		// A second connection is used, since the main client's session is still busy with the open
		// upload.
		String quote_command = "SIZE " + slice.getServerfile();
		FTPClient ftp = null;

		if (aborted) return false;
		
		log.info("thread "+threadid+": caching proxy problem fix - wait for completion of upload on server");
		
		
		try {
			log.debug("thread "+threadid+": QUOTE "+quote_command);
			ftp = connect(null);
			ftp.chdir(appdata.getUpload_directory());
			
			// check current server filesize
			String reply = ftp.quote(quote_command);
			long last_server_size = get_size_from_ftp_reply (reply);
			
			if (last_server_size == -1) {
				return false;
			}
			
			// size ok ?
			if (last_server_size + 15000 >= slice.serverfilesize) {
				// size is ok - server received all data 
				return true;
			}
			
			// set the received data
			slice.set_wait_for_completion();
			slice.setTransfered(last_server_size);
			
			
			// wait for increased size  1200x1000ms = 1200s = 20m
			int same_size = 0;
			// Polls once per second for at most 1200 seconds, about 20 minutes.
			for ( int count = 0; count < 1200 ; count++ ) {

				
				if (aborted) {
					// transfer aborted - stop waiting
					return false;
				}
				
				Thread.sleep(1000);
 				
				// read new size
				reply = ftp.quote(quote_command);
				long new_server_size = get_size_from_ftp_reply (reply);

				slice.setTransfered(new_server_size);
				
				// size nearly same?
				if (new_server_size + 15000 >= slice.serverfilesize) {
					// data arrived on server
					return true;
				}
				
				// size no longer grows and is close to the expected size
				if (new_server_size == last_server_size && new_server_size >= (slice.serverfilesize-32*1024)) {
					if (++same_size > 5) {
						log.info("thread "+threadid+": same size on server for the last "+same_size+" seconds");
						// file should have arrived
						return true;
					}
				} else {
					same_size = 0;
				}
				
				last_server_size = new_server_size;

			}
			
			log.error("thread "+threadid+": file size does still increase but upload did not complete");
			return false;
			
		} catch (Exception e) {
			log.error("thread "+threadid+": wait_for_completion - exception: "+e.getMessage());
			return false;
		} finally {
			if (ftp != null) {
				try {
					// The side connection is always dropped, whether the wait succeeded or not.
					ftp.quitImmediately();
				} catch (Exception e) {	}
			}
		}
	}
	
	
	/**
	 * Opens its own connection, asks SIZE once and returns true only on an exact byte match; any
	 * exception or unparsable reply gives false.
	 */
	private boolean check_size_on_server() {
		String quote_command = "SIZE " + slice.getServerfile();
		String reply;
		
		log.debug("thread "+threadid+": QUOTE "+quote_command);
		
		try {
			FTPClient ftp = connect(null);
			ftp.chdir(appdata.getUpload_directory());

			reply = ftp.quote(quote_command);
			
			ftp.quit();
			
		} catch (Exception e) {
			log.error("thread "+threadid+": "+"check_size_on_server: "+e.getMessage());
			return false;
		}
			
		long server_size = get_size_from_ftp_reply (reply);
		
		if (server_size == -1) {
			return false;
		}
		
		
		boolean match = server_size == slice.serverfilesize;
		log.info("thread "+threadid+": "+"size of server "
				+(match?"matches":"does not match")+" server file size of slice"
		
		);
		
		// no match? caching proxy problem!
		if (! match) 
			monitor.setCaching_proxy_fix(true);
		
		return match;
	}

	
	
	/**
	 * Expects exactly two whitespace-separated tokens, a 2xx code and a digit-only size: "213
	 * 1048576" gives 1048576, while "550 No such file" has more tokens and gives -1.
	 */
	private long get_size_from_ftp_reply(String reply) {
		
		
		log.debug("thread "+threadid+": "+"reply: "+reply);
		
		String[] code_answer = reply.split("\\s+");
				
		if ( code_answer.length  != 2 )                                                 return -1;
		if ( ! code_answer[0].matches("^2\\d{2}$"))                                     return -1;
		if ( ! code_answer[1].matches("^\\d+$"))                                        return -1; // only digits?
		
		long server_size = new Long(code_answer[1]);
		
		return server_size;

	}

	
	
	
	
	public int getThreadid() {
		return threadid;
	}
	/**
	 * Sets aborted before cancelling so the copy loop stops even if cancelTransfer fails; errors,
	 * including having no client, are only logged.
	 */
	public void abortTransfer() {
		try {
			log.info("thread "+threadid+" abortTransfer() called");
			
			aborted = true;
			ftp.cancelTransfer();
			log.info("thread "+threadid+" aborted");
		} catch (Exception e) {
			log.info("exeption in interupt"+e.getMessage());
		}
		
	}

	
	@Override
	public void interrupt() {
		log.info("thread "+threadid+" interrupt()  cancel transfer");
		abortTransfer();
		super.interrupt();
	}

	
	public void sendStat() {
	}
	
	@Override
	public void bytesTransferred(long transfered) {
		slice.setServerfilesize(transfered);
		
	}

	@Override
	public synchronized void transferComplete(TransferDirection arg0, String arg1) {
		transfer_is_complete = true;
		log.debug("thread "+threadid+": transferComplete called by monitor");
	}

	@Override
	public void transferStarted(TransferDirection arg0, String arg1) {
		
	}
	
}
