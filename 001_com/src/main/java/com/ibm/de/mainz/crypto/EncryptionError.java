package com.ibm.de.mainz.crypto;

/**
 * Data could not be encrypted.
 */
public class EncryptionError extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the cipher's failure as the cause.
	 */
	public EncryptionError(String message, Throwable cause) {
		super(message, cause);
	}
}
