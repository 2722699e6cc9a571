package com.ibm.de.mainz.dorvemex;

import com.ibm.de.mainz.crypto.EncryptionError;
import com.ibm.de.mainz.exceptions.FtpServerException;

import java.util.ArrayList;

/**
 * Builds the S001 summary file listing every slice, the total file count, the status and the
 * duration.
 */
public class S001File extends InfoFile {
	private static final int version = 1;
	private ArrayList<FileSlice> slices;
	private String status;
	private long duration;

	/**
	 * Erzeugt eine S001 Datei mit den uebergebenen Sliceinformationen
	 * @param transferid ID der Schachtel
	 * @param slices Slices der Schachtel
	 * @param status Transferstatus
	 * @param duration Transferdauern in ms
	 */
	public S001File(String transferid,ArrayList<FileSlice> slices, String status, long duration) {
		super();
		this.slices=slices;
		this.setFilename(transferid+"-S001-0");
		this.status=status;
		this.duration=duration;
	}

	/**
	 * A file that contains information about transferred shoe box. 
	 * The file must be looks like this:
	 * <pre>
	 * version 1
	 * 
	 * < slice 0-0>
	 *  size 6534745
	 * < /slice>
	 * 
	 * < slice 1-0>
	 *  size 45736
	 * < /slice>
	 * 
	 * < slice 1-2>
	 *  size 65374
	 * < /slice>
	 * 
	 * filecount 2
	 * transferstatus transfered (number)
	 * duration 12234
	 * </pre> 
	 * @return file content
	 * 
     * @throws EncryptionError Failure of encryption
	 */
	public String getContent() throws EncryptionError {
		StringBuffer out=new StringBuffer(200);
		out.append("version "+version+"\n");
		// The count starts at 2 for the S000 and S001 files themselves. Each slice adds 1 plus its
		// retry count; two slices with 0 and 3 retries give 2+1+1+3 = 7.
		int filecount=2;	//S000 und S001
		for(FileSlice slice: slices){
			// Each slice writes its own block text; an empty slice list still gives a file with
			// filecount 2.
			out.append(slice.getBlockDescription());
			filecount=filecount+1+slice.getRetrycount();
		}
		out.append("filecount "+filecount+"\n");
		out.append("transferstatus "+status+"\n");
		out.append("duration "+duration+"\n");
		return out.toString();
	}

	/**
	 * Uebertraegt die Datei in das Transferverzeichnis
	 * 
     * @throws FtpServerException Connection lost or server is down
     * @throws EncryptionError Failure of encryption
	 */
	public void transfer() throws FtpServerException, EncryptionError {
		log.info("Transfer S001 file " + filename);
		super.transfer(getContent());
	}

}
