package com.ibm.de.mainz.dorvemex;

/**
 * Base of all messages: the id is the key of the text in the message bundle, the parameters are
 * the arguments of its MessageFormat pattern.
 */
public class Messages {
	private String id;

	public Messages(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Empty for messages whose text takes no arguments.
	 */
	public Object[] getParameters() {
		return new Object[0];
	}

	public String getMessage() {
		// The id itself, not the text from the bundle.
		return id;
	}
}
