/*
 * Warning message carrying a thread count and a maximum, appended to the base text and returned as
 * parameters.
 */
package com.ibm.de.mainz.dorvemex.messages;

import com.ibm.de.mainz.dorvemex.Messages;

public class WarningMaxThreads extends Messages {
	private int threads;
	private int max_threads;
	
	public WarningMaxThreads(int threads,int max_threads) {
		super("WarningMaxThreads");
		this.threads=threads;
		this.max_threads=max_threads;
	}

	public String getMessage() {
		String out = super.getMessage();
		// No separator is added, so the numbers follow the base text directly.
		out+="threads: "+threads+" maximum threads: "+max_threads;
		return out;
	}
	public Object[] getParameters() {
		Object[] parameters = {threads,max_threads};
		return parameters;
	}
}
