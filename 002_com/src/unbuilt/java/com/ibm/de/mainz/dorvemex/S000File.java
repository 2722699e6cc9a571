package com.ibm.de.mainz.dorvemex;

import com.ibm.de.mainz.exceptions.FtpServerException;
import com.ibm.de.mainz.util.StringUtils;

import java.io.File;

/**
 * Builds the S000 info file describing one transfer; its name is the transfer id followed by
 * "-S000-0", e.g. "abc-S000-0".
 */
public class S000File extends InfoFile {
	private static final int version = 1;
	private TransferData tdata;

	/**
	 * generiert die S000 Datei
	 * @param tdata Transferdaten
	 * @param transferid ID der Schachtel
	 */
	public S000File(TransferData tdata, String transferid) {
		super();
		this.tdata = tdata;
		this.setFilename(transferid+"-S000-0");
	}

	/**
	 * The file content has the following format:
	 * <pre>
	 *	version 1	
	 *  ticketsystem projecttype	
	 *  programtype <programtype>	
	 *  programversion <programversion>	
	 *  os <os.name>
	 *  id <id> 		
	 *  email <email> 		
	 *  compressed 01
	 *  encrypted 01
	 *  pubkey <pubkeyfilename>		
	 *  < file filename>
	 *     size <size>
	 * < /file>	
	 *  server <server>
	 *  connectiontype ftp
	 *  ftp_proxy_type http		
	 * </pre>
	 * 
	 * @return file content
	 */
	public String getContent() {
		StringBuffer out=new StringBuffer(200);
		AppData appdata = AppData.getAppData();
		out.append("version "+version+"\n");
		out.append("ticketsystem "+tdata.getUpload_typeAsString()+"\n");
		out.append("programtype "+appdata.getProgramtype()+"\n");
		out.append("programversion "+appdata.getProgramversion()+"\n");
		out.append("os "+System.getProperty("os.name")+"\n");
		out.append("id "+tdata.getUpload_id()+"\n");
		// The email line is written only when a notify address is set, so readers of this file
		// must treat it as optional.
		if (tdata.getNotify() != null) out.append("email "+tdata.getNotify()+"\n");
		out.append("compressed "+((tdata.isCompressed())?"1":"0")+"\n");
		out.append("encrypted "+((tdata.isEncrypted())?"1":"0")+"\n");
		out.append("pubkey "+appdata.getPubKeyFile()+"\n");
		for (File file : tdata.getFiles()){
			// The file name is passed through hashEscape before it goes into the "< file ...>" tag
			// line.
			out.append("< file "+StringUtils.hashEscape(file.getName())+">\n");
			// The size is read from disk when the content is built, so a file changed after it was
			// added reports its current length.
			out.append("  size "+file.length()+"\n");
			out.append("< /file>\n");
		}
		// The server, connection type and proxy lines come from the inherited ftpserver field.
		out.append("server "+ftpserver.getServer()+"\n");
		out.append("connectiontype "+ftpserver.getConnectionType()+"\n");
		out.append("ftp_proxy_type "+ftpserver.getFtp_proxy_type()+"\n");
		return out.toString();
	}

	/**
	 * Uebertraegt die Datei in das Transferverzeichnis
	 * 
     * @throws FtpServerException Connection lost or server is down
	 */
	public void transfer() throws FtpServerException {
		log.info("Transfer S000 file " + filename);
		super.transfer(getContent());
	}

}
