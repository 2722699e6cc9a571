/*
 * Reports the "ReadConfigFile" key with a server name, appended after a space and returned as the
 * only parameter.
 */
package com.ibm.de.mainz.dorvemex.messages;

import com.ibm.de.mainz.dorvemex.Messages;

public class ReadConfigFile extends Messages {

	/**
	 * Defaults to empty, so the no-argument form appends just a trailing space.
	 */
	private String server = "";
	
	public ReadConfigFile() {
		super("ReadConfigFile");
	}
	
	public ReadConfigFile(String server) {
		this();
		this.server = server;
	}
		
	@Override
	public String getMessage() {
		String out = super.getMessage();
		if (server != null) {
			out += " " + server;
		}
		return out;
	}
	
	@Override
	public Object[] getParameters() {
		Object[] params = {server};
		return params;
	}
	
}
