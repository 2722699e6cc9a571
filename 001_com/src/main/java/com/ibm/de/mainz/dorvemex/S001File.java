package com.ibm.de.mainz.dorvemex;

import com.ibm.de.mainz.crypto.EncryptionError;
import com.ibm.de.mainz.exceptions.FtpServerException;

import java.util.ArrayList;
import java.util.Random;

public class S001File extends InfoFile {
	private static final int version = 2;

	private ArrayList<FileSlice> slices;

	private String status;

	private long duration;

	public S001File(String transferid, ArrayList<FileSlice> slices,
			String status, long duration) {
		this.slices = slices;
		setFilename(transferid + "-" + "S001-0");
		this.status = status;
		this.duration = duration;
	}

	public String getContent() throws EncryptionError {
		// build the status content from the slice descriptions
		StringBuffer out = new StringBuffer(200);

		out.append("version " + version + "\n");
		// The count starts at 2, and each slice adds 1 plus its retry count. For example, three
		// slices with retry counts 0, 1 and 0 give 2+1+2+1 = 6.
		int filecount = 2;
		for (FileSlice slice : slices) {
			out.append(slice.getBlockDescription());
			filecount += 1 + slice.getRetrycount();
		}

		out.append("filecount " + filecount + "\n");
		out.append("transferstatus " + status + "\n");
		out.append("duration " + duration + "\n");

		return out.toString();
	}

	public void transfer() throws FtpServerException, EncryptionError {
		log.info("Transfer S001 file " + filename);

		FtpServerException catched = null;
		// Each attempt rebuilds the content. If getConnectMaxRetry() is 0 or less, no attempt is
		// made, and the method returns without error because catched stays null.
		for (int i = 0; i < AppData.getAppData().getConnectMaxRetry(); ++i) {
			try {
				super.transfer(getContent());

				// done
				return;
			} catch (FtpServerException e) {
				// catch the error but retry to reconnect
				log.info(e.getMessage());
				log.info("Retry transfer of S001");
				catched = e;

				// The pause lasts 1000 to 5999 ms. An interrupt is swallowed, so the next attempt
				// follows at once.
				try {
					Random rand = new Random();
					// wait a second to not retry too fast
					// add some random number for the second wait time to
					// avoid that all client try to reconnect at the same
					// time
					Thread.sleep(1000 + rand.nextInt(5000));
				} catch (InterruptedException ie) {}
			}
		}

		// Reached only after every attempt failed; the last failure is rethrown.
		if (catched != null)
			throw catched;
	}

	public ArrayList<FileSlice> getSlices() {
		return slices;
	}
}
