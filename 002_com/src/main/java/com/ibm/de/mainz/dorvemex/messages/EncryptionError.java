/*
 * Reports the "EncryptionError" message key, optionally with error text appended to the base
 * message and returned as its only parameter.
 */
package com.ibm.de.mainz.dorvemex.messages;

import com.ibm.de.mainz.dorvemex.Messages;

public class EncryptionError extends Messages {

	private String errortext;

	public EncryptionError() {
		super("EncryptionError");
	}

	public EncryptionError(String errortext) {
		this();
		this.errortext = errortext;
	}

	@Override
	public String getMessage() {

		String out = super.getMessage();
		if (errortext != null) {
			out += " " + errortext;
		}
		return out;
	}

	@Override
	public Object[] getParameters() {
		// Holds one element, null when no text was given.
		Object[] params = { errortext };
		return params;
	}

}
