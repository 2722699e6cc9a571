package com.ibm.de.mainz.dorvemex;

import com.ibm.de.mainz.dorvemex.messages.ErrorMissingId;
import com.ibm.de.mainz.dorvemex.messages.InvalidCaseId;
import com.ibm.de.mainz.dorvemex.messages.InvalidEmail;
import com.ibm.de.mainz.dorvemex.messages.InvalidPmrNumber;
import com.ibm.de.mainz.dorvemex.messages.InvalidRcmsId;
import com.ibm.de.mainz.dorvemex.messages.UnknownProject;
import com.ibm.de.mainz.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Holds the data of one transfer (id, notify address, files, options) and
 * validates it.
 */

public class TransferData {
	/**
	 * Upload types. setUpload_type ignores any other value.
	 */
	public static final int PMR = 0;

	public static final int RCMS = 1;

	public static final int PROJECT = 2;

	public static final int CASE = 3;

	protected int upload_type = PMR;

	protected String upload_id;

	protected String notify;

	protected ArrayList<File> files;

	protected boolean encrypted = false;

	protected boolean compressed = false;

	protected ArrayList<Messages> errors;

	protected HashSet<String> filenames;

	public TransferData() {
		files = new ArrayList<File>();
		errors = new ArrayList<Messages>();
		filenames = new HashSet<String>();
	}

	/**
	 * Validate the arguments used in transfer (check PMR format , email format)
	 * 
	 * @return true if no error found
	 */
	public boolean validate() {
		return validate(true);
	}

	/**
	 * Validate the arguments used in transfer (check PMR format , email format)
	 * 
	 * @param serverConfigLoaded
	 *            true if serverconfig is alrady loadet , at start time server
	 *            configfile not loaded
	 * 
	 * @return true if no error found
	 */
	public boolean validate(boolean serverConfigLoaded) {
		AppData appdata = AppData.getAppData();
		// Errors are cleared on each call, so getErrorMessages reflects only the latest
		// validation.
		errors.clear();

		// validate upload id
		if (upload_id == null) {
			errors.add(new ErrorMissingId());
		} else if (upload_type == PMR) { // PMR
			// PMR form: 5 digits, 3 word characters, 3 digits, each separated by '.' or ','. An
			// example is "12345,ABC,123".
			if (!upload_id.matches("^\\d{5}[.,]\\w{3}[.,]\\d{3}$"))
				errors.add(new InvalidPmrNumber());

		} else if (upload_type == RCMS) {// RCMS
			// RCMS form: 7 word characters, '.' or ',', then 3 digits.
			if (!upload_id.matches("^\\w{7}[.,]\\d{3}$"))
				errors.add(new InvalidRcmsId());

		} else if (upload_type == CASE) {// CASE
			// Valid case ids are rewritten in place to "TS" plus 9 zero-padded digits. Both
			// "TS1234" and "1234" become "TS000001234". At most 9 digits, so the value always fits
			// an Integer.
			if (upload_id.matches("^TS\\d{4,9}$")) {
				// number is alredy here, remove TS
				Integer case_number = new Integer(upload_id.substring(2));
				upload_id = String.format("TS%09d", case_number);

			} else if (upload_id.matches("^\\d{4,9}$")) {
				// number not the long format
				Integer case_number = new Integer(upload_id);
				upload_id = String.format("TS%09d", case_number);

			} else {
				errors.add(new InvalidCaseId());
			}

		} else if (upload_type == PROJECT && serverConfigLoaded) {// PROJECT
			// na validation jet for servers withiut config
			if (upload_id == null) {
				errors.add(new UnknownProject());
			} else if (appdata.getProjectsValidationRegex() == null) {
				errors.add(new UnknownProject(upload_id));
			} else if (!upload_id.matches(appdata
					.getProjectsValidationRegex())) {
				errors.add(new UnknownProject(upload_id));
			}
		}

		// validate send email address
		if (notify != null && !notify.matches("^\\S+@[^\\.]{2,}\\.\\S+$"))
			errors.add(new InvalidEmail());

		// Every failure found above, for id and email alike, is in errors at this point.
		if (errors.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	public String getIdString() {
		// Commas become dots, so "12345,ABC,123" gives "PMR-12345.ABC.123". upload_id must not be
		// null here.
		return (getUpload_typeAsString() + "-" + upload_id.replaceAll(",", "."));
	}

	/**
	 * @return the upload_type
	 */
	public int getUpload_type() {
		return upload_type;
	}

	/**
	 * @return the upload_type
	 */
	public String getUpload_typeAsString() {
		// Any other upload_type value yields an empty string.
		return (upload_type == PMR ? "PMR" : (upload_type == RCMS ? "RCMS"
				: (upload_type == CASE ? "CASE"
						: (upload_type == PROJECT ? "PROJECT" : ""))));
	}

	/**
	 * @param upload_type
	 *            the upload_type to set
	 */
	public void setUpload_type(int upload_type) {
		// Other values are ignored, and the previous type is kept.
		if (upload_type == PMR || upload_type == RCMS || upload_type == CASE
				|| upload_type == PROJECT) {
			this.upload_type = upload_type;
		}
	}

	/**
	 * @return the upload_id
	 */
	public String getUpload_id() {
		return upload_id;
	}

	/**
	 * @param upload_id
	 *            the upload_id to set
	 */
	public void setUpload_id(String upload_id) {
		this.upload_id = upload_id;
	}

	/**
	 * @return the notify
	 */
	public String getNotify() {
		return notify;
	}

	/**
	 * @param notify
	 *            the notify to set
	 */
	public void setNotify(String notify) {
		// The address is trimmed. validate() then requires non-blank text, '@', at least two
		// non-dot characters, a dot, and more non-blank text.
		this.notify = StringUtils.trim(notify);
	}

	/**
	 * @return the files
	 */
	public ArrayList<File> getFiles() {
		return files;
	}

	/**
	 * Add one file to the transfer, check that not already added and not of
	 * length zero
	 * 
	 * @param file
	 */
	public void addFile(File file) {
		// Duplicates are detected by absolute path. Files of length zero are skipped silently;
		// File.length() also returns 0 for a missing file.
		String fn = file.getAbsolutePath();
		if (filenames.contains(fn))
			return;
		if (file.length() == 0)
			return;

		filenames.add(fn);
		files.add(file);
	}

	/**
	 * clear the list of files
	 */
	public void clearFilesList() {
		// Both collections are cleared, so a removed path can be added again.
		files.clear();
		filenames.clear();
	}

	/**
	 * @return the encrypted
	 */
	public boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * @param encrypted
	 *            the encrypted to set
	 */
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	/**
	 * @return the compressed
	 */
	public boolean isCompressed() {
		return compressed;
	}

	/**
	 * @param compressed
	 *            the compressed to set
	 */
	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public String toString() {
		StringBuffer output = new StringBuffer(100);

		if (upload_id != null) {
			// Nothing is printed for the id when it is null.
			switch (upload_type) {
			case PMR:
				output.append("PMR: " + upload_id + "\n");
				break;
			case RCMS:
				output.append("RCMS: " + upload_id + "\n");
				break;
			case CASE:
				output.append("CASE: " + upload_id + "\n");
				break;
			case PROJECT:
				output.append("Project: " + upload_id + "\n");
				break;
			}
		}

		output.append("Compression: " + (compressed ? "on" : "off") + "\n");
		output.append("Encryption : " + (encrypted ? "on" : "off") + "\n");

		for (File file : files) {
			output.append("File: " + file.getPath() + "\n");
		}

		return output.toString();
	}

	/**
	 * Clear the file list.
	 */
	public void clearFiles() {
		files = new ArrayList<File>();
		filenames.clear();
	}

	/**
	 *
	 * @return ArrayList of errormassages after validate()
	 */
	public ArrayList<Messages> getErrorMessages() {
		return errors;
	}
}
