/*
 * Reports the "TransferError" key, optionally with error text appended after a space and returned
 * as the only parameter.
 */
package com.ibm.de.mainz.dorvemex.messages;

import com.ibm.de.mainz.dorvemex.Messages;

public class TransferError extends Messages {

	private String errortext;

	public TransferError() {
		super("TransferError");
	}

	public TransferError(String errortext) {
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
		// One element, null after the no-argument constructor.
		Object[] params = { errortext };
		return params;
	}

}
