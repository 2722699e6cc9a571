/*
 * Message object carrying just the "ErrorMissingId" key and no extra data.
 */
package com.ibm.de.mainz.dorvemex.messages;

import com.ibm.de.mainz.dorvemex.Messages;

public class ErrorMissingId extends Messages {

	public ErrorMissingId() {
		super("ErrorMissingId");
	}

}
