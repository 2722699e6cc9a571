/*
 * Holds one byte range of a local file with its server name, upload progress, status flags, AES
 * key material and digest. A transfer marks it active, adds bytes through addTransfered, then sets
 * done or an error. retry resets progress and raises the retry count, which also changes the
 * server name because each attempt is suffixed with "-<count>". getTimeToLastUpdate exposes
 * stalls, and getBlockDescription renders the finished slice for the upload report.
 */
package com.ibm.de.mainz.dorvemex;

import com.ibm.de.mainz.crypto.EncryptionError;
import com.ibm.de.mainz.crypto.InvalidKeyException;
import com.ibm.de.mainz.crypto.RsaPubKey;
import com.ibm.de.mainz.crypto.Utils;
import com.ibm.de.mainz.util.StringUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileSlice {
	protected File file;
	protected String serverfile;
	protected long startat;
	protected long blocksize;
	protected long serverfilesize = 0;
	protected long transfered = 0;
	protected boolean active = false;
	protected boolean done = false;
	protected boolean error = false;
	protected boolean wait_for_completion = false;
	protected String errortext;
	protected int retrycount = 0;
	protected byte[] aeskey;
	protected byte[] aesiv;
	protected FileTransferThread activeThread = null;
	protected long timeOfUpdate = 0;
	protected byte[] digest;
	protected boolean dead_but_ok = false;

	public FileSlice(File file, String serverfile, long startat, long blocksize) {
		this.file = file;
		this.serverfile = serverfile;
		this.startat = startat;
		this.blocksize = blocksize;
	}

	/**
	 * Rebuilds a slice from a server name such as "X-S005-2": "X-S005" becomes serverfile and 2
	 * the retry count. file, startat and blocksize stay null or zero, and a name without
	 * "-<digits>" after an S-number throws IllegalArgumentException.
	 */
	public FileSlice(String serverfile) {
		Matcher m = Pattern.compile("(.*S\\d+)-(\\d+)$").matcher(serverfile);
		if (m.matches()) {
			this.serverfile = m.group(1);
			retrycount = new Integer(m.group(2));
		} else {
			throw new IllegalArgumentException("invalid serverfile");
		}
	}

	/**
	 * Returns an empty string until the slice is done. It then writes one "bad" block for each
	 * earlier attempt, named with counts 0 to retrycount-1 and all carrying the current errortext,
	 * followed by one "good" block under the current name. With retrycount 2 that gives -0 and -1
	 * bad and -2 good. AES key and IV are written only after RSA encryption.
	 */
	public String getBlockDescription() throws EncryptionError {
		StringBuffer s = new StringBuffer(100);
		RsaPubKey rsa = null;
		try {
			// The RSA key is loaded before the done check, so an unreadable key raises
			// EncryptionError even for an unfinished slice. Without AES material rsa stays null
			// and is not used.
			if (aeskey != null || aesiv != null) {
				rsa = AppData.getAppData().getRsa();
			}
		} catch (InvalidKeyException e) {
			throw new EncryptionError("Can not read RSA public key", e);
		}
		if (!done) {
			return "";
		}
		for (int i = 0; i < retrycount; i++) {
			s.append("<slice " + getServerfile(i) + ">\n");
			s.append("  file  " + StringUtils.hashEscape(file.getName())
					+ "\n");
			s.append("  start " + startat + "\n");
			s.append("  size  " + blocksize + "\n");
			s.append("  transferstatus bad\n");
			s.append("  error " + errortext + "\n");
			s.append("</slice>" + "\n");
		}
		s.append("<slice " + getServerfile() + ">\n");
		s.append("  file  " + StringUtils.hashEscape(file.getName())
				+ "\n");
		s.append("  start " + startat + "\n");
		s.append("  size  " + blocksize + "\n");
		s.append("  serverfilesize " + serverfilesize + "\n");
		s.append("  transferstatus good\n");
		s.append("  dead_but_ok " + dead_but_ok + "\n");
		s.append("  md5digest " + Utils.toHex(digest) + "\n");
		if (aeskey != null) {
			s.append("  aeskey " + Utils.toHex(rsa.encrypt(aeskey)) + "\n");
		}
		if (aesiv != null) {
			s.append("  aesiv " + Utils.toHex(rsa.encrypt(aesiv)) + "\n");
		}
		s.append("</slice>" + "\n");
		return s.toString();
	}

	/**
	 * Only an active slice is reset, so a second call after active was cleared does nothing and
	 * one failure is counted once. The next attempt uploads under the name with the higher count.
	 */
	public void retry() {
		if (active) {
			retrycount++;
			transfered = 0;
			active = false;
			setThread(null);
		}
	}

	public void addTransfered(long bytesTransfered) {
		transfered += bytesTransfered;
		newUpdate();
	}

	@Override
	public String toString() {
		return getServerfile();
	}

	public File getFile() {
		return file;
	}

	public String getServerfile(int count) {
		return serverfile + "-" + count;
	}

	public String getServerfile() {
		return getServerfile(retrycount);
	}

	public long getStartat() {
		return startat;
	}

	public long getBlocksize() {
		return blocksize;
	}

	public boolean isDone() {
		return done;
	}

	/**
	 * Setting done ends the active state, so retry and the stall timer ignore the slice. Clearing
	 * done leaves active as it is.
	 */
	public void setDone(boolean done) {
		if (done) {
			active = false;
		}
		this.done = done;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		active = false;
		wait_for_completion = false;
		this.error = error;
	}

	public String getErrortext() {
		return errortext;
	}

	/**
	 * Also raises the error flag, but unlike setError it leaves active and wait_for_completion
	 * untouched.
	 */
	public void setErrortext(String errortext) {
		this.errortext = errortext;
		this.error = true;
	}

	public int getRetrycount() {
		return retrycount;
	}

	public byte[] getAeskey() {
		return aeskey;
	}

	public void setAeskey(byte[] aeskey) {
		this.aeskey = aeskey;
	}

	public byte[] getAesiv() {
		return aesiv;
	}

	public void setAesiv(byte[] aesiv) {
		this.aesiv = aesiv;
	}

	public long getTransfered() {
		return transfered;
	}

	public String getShortDescription() {
		return "slice " + serverfile + "  start " + startat + "  size  "
				+ blocksize + (wait_for_completion ? " wait for completion - on server " : " transfered ") + transfered
				+ "  transfered to network " + serverfilesize + "  retrycount "
				+ retrycount
				+ (activeThread != null ? " thread "
						+ activeThread.getThreadid() : "");
	}

	public void setActive() {
		this.active = true;
		this.wait_for_completion = false;
	}

	public void set_wait_for_completion() {
		this.wait_for_completion = true;
	}

	public boolean isActive() {
		return active;
	}

	protected void newUpdate() {
		timeOfUpdate = System.currentTimeMillis();
	}

	public void setThread(FileTransferThread fileTransferThread) {
		newUpdate();
		activeThread = fileTransferThread;
	}

	public FileTransferThread getThread() {
		return activeThread;
	}

	/**
	 * Gives the seconds since the last progress or thread change. It returns 0 when no update was
	 * recorded, no thread is attached, the slice is inactive, or it waits for the server. A last
	 * update 95000 ms ago gives 95.
	 */
	public long getTimeToLastUpdate() {
		if (timeOfUpdate == 0 || activeThread == null || !active
				|| wait_for_completion) {
			return 0;
		}
		return (System.currentTimeMillis() - timeOfUpdate) / 1000;
	}

	public void setTransfered(long transfered) {
		this.transfered = transfered;
	}

	public void setRetrycount(int count) {
		this.retrycount = count;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setStartat(long startat) {
		this.startat = startat;
	}

	public void setBlocksize(long blocksize) {
		this.blocksize = blocksize;
	}

	public long getServerfilesize() {
		return serverfilesize;
	}

	public void setServerfilesize(long serverfilesize) {
		this.serverfilesize = serverfilesize;
	}

	public byte[] getDigest() {
		return digest;
	}

	public void setDigest(byte[] digest) {
		this.digest = digest;
	}

	public boolean isDead_but_ok() {
		return dead_but_ok;
	}

	public void setDead_but_ok(boolean dead_but_ok) {
		this.dead_but_ok = dead_but_ok;
	}
}
