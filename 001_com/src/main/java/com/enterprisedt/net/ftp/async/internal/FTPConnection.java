package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.EventListener;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.util.PathUtils;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;

/**
 * This class models a connection to an FTP server - it wraps an 
 * FTPClient and maintains additional state about the connection. 
 *
 */
public final class FTPConnection {

	private static Logger logger = Logger.getLogger("FTPConnection");  
	
	/**
	 * Ids come from a shared static counter, so the first connection is #1. The id is used only in
	 * the description.
	 */
	private int connectionId = 0;
	private static int connectionCount = 0;
	private String description;
	private ProFTPClientInterface client;	
	private EventListener listener;
	private SecureConnectionContext context;
	/**
	 * Stays 0 until a task records a use. lastWokenTime is set only by a successful isConnected
	 * check.
	 */
	private long lastUsedTime = 0;	
	private long lastWokenTime = 0;

	/**
	 * Create the object
	 * 
	 * @param ftp
	 * @param context
	 */
	public FTPConnection(ProFTPClientInterface ftp, 
			SecureConnectionContext context) {
		connectionCount++;
		connectionId = connectionCount;
		description = "FTPConnection #" + connectionId;
		this.client = ftp;
		this.context = context;
	}

	/**
	 * @return the context
	 */
	public SecureConnectionContext getContext() {
		return context;
	}

	/**
	 * @return the ftp client
	 */
	public ProFTPClientInterface getClient() {
		return client;
	}	
	
	/**
	 * @return the listener attached to the connection
	 */
	public EventListener getListener() {
		return listener;
	}

	/**
	 * @param listener the listener to set
	 */
	public void setListener(EventListener listener) {
		this.listener = listener;
	}

	/**
	 * Called by the pool to see if the connection is still alive
	 * 
	 * @return true if connection valid, false otherwise
	 */
	public boolean isConnected() {
		try {
			// Any throwable from the probe marks the connection dead. It is shut down immediately
			// and false is returned.
			getClient().keepAlive();
			
			// Recorded only when keepAlive completes without an exception.
			setLastWokenTime(System.currentTimeMillis());
			
			// didn't get exception, so fine
			return getClient().connected();
		}
		// if exception is thrown, then we have a problem
		catch (Throwable t) {
			logger.warn("keepAlive() failed - trashing connection: " + t.getMessage());
			/*
			 * Cleanly shutdown the connection
			 */
			try {
				// Errors during the shutdown are logged only, and the result is still false.
				getClient().quitImmediately();
			}
			catch (Exception ex) {
				logger.warn("Failed to shutdown connection: " + ex.getMessage());
			}
			return false;
		}
	}
	
	/**
	 * @return the lastUsedTime
	 */
	public long getLastUsedTime() {
		return lastUsedTime;
	}

	/**
	 * @param lastUsedTime the lastUsedTime to set
	 */
	public void setLastUsedTime(long lastUsedTime) {
		this.lastUsedTime = lastUsedTime;
	} 

	/**
	 * @return the lastWokenTime
	 */
	public long getLastWokenTime() {
		return lastWokenTime;
	}

	/**
	 * @param lastWokenTime the lastWokenTime to set
	 */
	public void setLastWokenTime(long lastWokenTime) {
		this.lastWokenTime = lastWokenTime;
	}	
	
	/**
	 * Change dir only if the current directory is different to the requested one
	 * 
	 * @param remoteDir to change into
	 * @throws IOException
	 * @throws FTPException
	 */
	public void setDirectory(String remoteDir) throws IOException, FTPException {
		// The context caches the server's working directory, so chdir is skipped when it already
		// matches. The cache is updated only after chdir succeeds, so a failed chdir leaves it
		// unchanged.
		if (context.getRemoteDirectory() == null || !context.getRemoteDirectory().equals(remoteDir)) {
			logger.debug("Changing context dir to " + remoteDir);
			client.chdir(remoteDir);
			context.setRemoteDirectory(remoteDir);
		}
	}
	
	/**
	 * Convert the file path according to context (i.e. extract filename and 
	 * move dir).
	 * 
	 * @param remotePath to convert
	 * 
	 * @return converted value
	 * @throws IOException 
	 * @throws FTPException 
	 */
	public String convertPath(String remotePath) throws IOException, FTPException {
		// When the context does not change into path directories, the path is returned untouched,
		// including null.
		if (!context.changeIntoPathDirectory())
			return remotePath;
		
		if (remotePath == null)
			return null;
		
		// For example, with context directory /home, "sub/a.txt" changes into the combination of
		// /home and sub and returns "a.txt". An absolute directory is used as is. If no directory
		// part is returned, the working directory is left alone.
		String dir = PathUtils.getDirectoryName(remotePath);
		if (dir != null) {
			// make relative to ftp context directory
			if (!dir.startsWith("/"))
				dir = PathUtils.combine(context.getRemoteDirectory(), dir);
			// reset dir in the context
			setDirectory(dir);
		}
		    
		String name = PathUtils.getFileName(remotePath);
		logger.debug("Converted " + remotePath + " to " + name);
		return name;
	}	
	
	/**
	 * @return the description of this connection
	 */
	@Override
	public String toString() {
		return description;
	}
}
