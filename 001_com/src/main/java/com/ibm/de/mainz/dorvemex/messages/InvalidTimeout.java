/*
 * Validation message that passes the fixed id "InvalidTimeout" to Messages.
 */
package com.ibm.de.mainz.dorvemex.messages;

import com.ibm.de.mainz.dorvemex.Messages;

public class InvalidTimeout extends Messages {
	
	public InvalidTimeout() {
		super("InvalidTimeout");
	}

}
