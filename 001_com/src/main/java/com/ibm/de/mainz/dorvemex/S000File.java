/*
 * Builds a plain-text, one-key-per-line description of a transfer and uploads it with the
 * inherited transfer method. getContent reads the TransferData given at construction, the shared
 * AppData and the inherited ftpserver at call time, so it reflects their values when transfer
 * runs. It writes general options, then a block per file with its escaped name and byte size, then
 * the server connection settings.
 */
package com.ibm.de.mainz.dorvemex;

import com.ibm.de.mainz.exceptions.FtpServerException;
import com.ibm.de.mainz.util.StringUtils;

import java.io.File;

public class S000File extends InfoFile {
	private static final int version = 1;
	private TransferData tdata;

	public S000File(TransferData tdata, String transferid) {
		this.tdata = tdata;
		// For a transfer id "abc" the name becomes "abc-S000-0".
		setFilename(transferid + "-" + "S000-0");
	}

	public String getContent() {
		StringBuffer out = new StringBuffer(200);
		AppData appdata = AppData.getAppData();

		// general options
		out.append("version " + version + "\n");
		out.append("ticketsystem " + tdata.getUpload_typeAsString() + "\n");
		out.append("programtype " + appdata.getProgramtype() + "\n");
		out.append("programversion " + appdata.getProgramversion() + "\n");
		out.append("os " + System.getProperty("os.name") + "\n");

		out.append("id " + tdata.getUpload_id() + "\n");
		// The email line is written only when a notify address is set; otherwise the key is
		// absent.
		if (tdata.getNotify() != null)
			out.append("email " + tdata.getNotify() + "\n");

		// Flags are written as 1 or 0, not true or false.
		out.append("compressed " + (tdata.isCompressed() ? "1" : "0") + "\n");
		out.append("encrypted " + (tdata.isEncrypted() ? "1" : "0") + "\n");

		out.append("pubkey " + appdata.getPubKeyFile() + "\n");

		// file list
		for (File file : tdata.getFiles()) {
			out.append("< file " + StringUtils.hashEscape(file.getName())
					+ ">\n");
			// File.length() gives 0 for a file that no longer exists, so such a file is still
			// listed, with size 0.
			out.append("  size " + file.length() + "\n");
			out.append("< /file>\n");
		}

		// ftpserver is not declared here, so these three lines read inherited state.
		out.append("server " + ftpserver.getServer() + "\n");
		out.append("connectiontype " + ftpserver.getConnectionType() + "\n");
		out.append("ftp_proxy_type " + ftpserver.getFtp_proxy_type() + "\n");

		return out.toString();
	}

	public void transfer() throws FtpServerException {
		log.info("Transfer S000 file " + filename);

		super.transfer(getContent());
	}

	public TransferData getTransferData() {
		return tdata;
	}

}
