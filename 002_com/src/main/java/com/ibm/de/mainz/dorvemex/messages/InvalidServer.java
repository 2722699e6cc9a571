/*
 * Reports the "InvalidServer" key, and an optional server list is appended as " valid: <list>" and
 * also returned as the only parameter.
 */
package com.ibm.de.mainz.dorvemex.messages;

import com.ibm.de.mainz.dorvemex.Messages;

public class InvalidServer extends Messages {

	private String serverlist;

	public InvalidServer() {
		super("InvalidServer");
	}

	public InvalidServer(String serverlist) {
		this();
		this.serverlist = serverlist;
	}
	
	@Override
	public String getMessage() {
		String out = super.getMessage();
		if (serverlist != null) {
			out += " valid: " + serverlist;
		}
		return out;
	}
	
	@Override
	public Object[] getParameters() {
		// Holds one element, null if no list was given.
		Object[] params = {serverlist};
		return params;
	}
	
	
}
