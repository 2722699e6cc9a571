package com.ibm.de.mainz.crypto;

/**
 * A key can not be read or used.
 */
public class InvalidKeyException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the parsing or reading failure as the cause.
	 */
	public InvalidKeyException(String message, Throwable cause) {
		super(message, cause);
	}
}
