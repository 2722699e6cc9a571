package com.ibm.de.mainz.exceptions;

/**
 * The FTP server could not be reached or refused the login.
 */
public class FtpServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public FtpServerException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @return the message of the cause, or this message when there is no cause
	 */
	public String getCauseMessage() {
		// The cause's message, which tells more than the server name in this one.
		return getCause() != null ? getCause().getMessage() : getMessage();
	}
}
