package com.ibm.de.mainz.dorvemex.messages;

import com.ibm.de.mainz.dorvemex.Messages;

/**
 * Message object carrying just the "TransferAborted" key and no extra data.
 */
public class TransferAborted extends Messages {

	public TransferAborted() {
		super("TransferAborted");
	}

}
