package com.ibm.de.mainz.dorvemex;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPOutputStream;
import com.enterprisedt.util.debug.Logger;
import com.ibm.de.mainz.crypto.EncryptionError;
import com.ibm.de.mainz.exceptions.FtpServerException;

/**
 * A small text file of a transfer (upload info, upload report) that is stored in the upload
 * directory of the server.
 */
public abstract class InfoFile {
	protected String filename;
	protected Logger log = Logger.getLogger(getClass());
	protected FtpServer ftpserver = FtpServer.getFtpServer();
	/**
	 * Set only while transfer(content) runs, so that abort can cancel it.
	 */
	private FTPClient ftp;

	protected void setFilename(String filename) {
		this.filename = filename;
	}

	public abstract void transfer() throws FtpServerException, EncryptionError;

	/**
	 * Stores the text (UTF-8) as the file on the server.
	 */
	protected void transfer(String content) throws FtpServerException {
		FTPClient client = ftpserver.getFtpClient();
		ftp = client;
		try {
			FTPOutputStream out = new FTPOutputStream(client,
					AppData.getAppData().getUpload_directory() + "/" + filename);
			out.write(content.getBytes("UTF-8"));
			out.close();
			// The reply is checked only after close; a code not starting with 2 fails the store.
			if (!client.getLastReply().getReplyCode().startsWith("2"))
				throw new Exception(client.getLastReply().getRawReply());
			ftpserver.returnFtpClient(client);
		} catch (Exception e) {
			log.error("can not store " + filename + ": " + e.getMessage());
			ftpserver.returnBadFtpClient(client);
			throw new FtpServerException("can not store " + filename, e);
		} finally {
			ftp = null;
		}
	}

	/**
	 * Cancels the running transfer of the file; errors are ignored.
	 */
	public void abort() {
		try {
			// Outside a transfer ftp is null; that exception is swallowed like any other, so abort
			// then does nothing.
			ftp.cancelTransfer();
		} catch (Exception e) {
		}
	}
}
