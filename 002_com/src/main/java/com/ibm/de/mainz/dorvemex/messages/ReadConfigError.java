/*
 * Reports the "ReadConfigError" key with error text, appended when not null and returned as the
 * only parameter.
 */
package com.ibm.de.mainz.dorvemex.messages;

import com.ibm.de.mainz.dorvemex.Messages;

public class ReadConfigError extends Messages {

	private String errortext;

	/**
	 * This is the only constructor, but the text may still be null.
	 */
	public ReadConfigError(String errortext) {
		super("ReadConfigError");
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
		Object[] params = {errortext};
		return params;
	}
	
	
}
