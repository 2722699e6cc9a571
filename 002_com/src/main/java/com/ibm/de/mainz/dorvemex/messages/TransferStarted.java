/*
 * Reports the "TransferStarted" key with a transfer id, appended as " transferid <id>" and
 * returned both as the only parameter and through its getter.
 */
package com.ibm.de.mainz.dorvemex.messages;

import com.ibm.de.mainz.dorvemex.Messages;

public class TransferStarted extends Messages {
	private String transferid;

	public TransferStarted(String transferid) {
		super("TransferStarted");
		this.transferid = transferid;
	}

	@Override
	public String getMessage() {
		// There is no null check, so a null id prints as "null".
		String out = super.getMessage() + " transferid " + transferid;
		return out;
	}
	
	public String getTransferid() {
		return transferid;
	}

	@Override
	public Object[] getParameters() {
		Object[] params = { transferid };
		return params;
	}
	
}
