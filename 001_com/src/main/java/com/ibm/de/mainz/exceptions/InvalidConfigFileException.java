package com.ibm.de.mainz.exceptions;

/**
 * A config file is empty, too large or can not be read.
 */
public class InvalidConfigFileException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Without a message; getMessage returns null.
	 */
	public InvalidConfigFileException() {
		super();
	}

	public InvalidConfigFileException(String message) {
		super(message);
	}
}
