package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;

/**
 * Extends AbstractSFTPInputStream to support binary transfers. Supports
 * resume of transfers (SSH transfers are always binary)
 *
 */
class SFTPBinaryInputStream extends AbstractSFTPInputStream {
    /**
     * Loggger
     */
    private static Logger logger = Logger.getLogger("SFTPBinaryInputStream");
	
    
    public SFTPBinaryInputStream(SSHFTPClient client, String path, long position)
			throws IOException, FTPException {
    	super(client, path);
		
		// A positive position resumes the next download at that byte; zero or negative starts from
		// the beginning.
		if (position > 0L) {
	    	//resume the next file at the specified position
	    	this.client.resumeNextDownload(position);                           	
		}
	}

	/**
     * {@inheritDoc}
     */
    public int read() throws IOException {
    	if (!this.started) {
    		this.start();
    	}
    	
    	int b = 0;
		// End of stream returns -1 without updating the counters or the monitor.
		if((b = this.in.read()) < 0)
			return -1; //eof
		
		this.monitorCount++;
		this.pos++;
		
		this.checkMonitor();
		return b;
    }

    /**
     * {@inheritDoc}
     */
    public int read(byte[] b, int off, int len)
    		throws IOException {
    	if (!this.started) {
    		this.start();
    	}

    	int n = this.in.read(b, off, len);

		// -1 at end of stream must not be counted
		if (n > 0) {
			this.monitorCount += n;
			this.pos += n;
		}
	
		this.checkMonitor();
		return n;
    }
 
    /**
     * {@inheritDoc}
     */
    public long skip(long n) throws IOException {
        logger.debug("Skipping " + n + " bytes");
    	if (!this.started) {
    		this.start();
    	}
    	// Skipped bytes are not added to pos or monitorCount.
    	return this.in.skip(n);
    }
    
    
    /**
     * {@inheritDoc}
     */    
	public synchronized void mark(int readlimit) {
		 this.in.mark(readlimit);
		 logger.debug("Mark set after reading " + pos + " bytes");
	 }

	 /**
	  * {@inheritDoc}
	  */
     public synchronized void reset() throws IOException {
		 this.in.reset();
	 }

	 /**
	  * {@inheritDoc}
	  */
     public boolean markSupported() {
		return this.in.markSupported();
	 }
}
