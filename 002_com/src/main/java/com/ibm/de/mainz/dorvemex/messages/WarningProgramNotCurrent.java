/*
 * Warning message carrying the program's version and the current version as floats, appended to
 * the base text and returned as parameters.
 */
package com.ibm.de.mainz.dorvemex.messages;

import com.ibm.de.mainz.dorvemex.Messages;

public class WarningProgramNotCurrent extends Messages {
	private float version;
	private float current_version;
	
	public WarningProgramNotCurrent(float version,float current_version) {
		super("WarningProgramNotCurrent");
		this.version = version;
		this.current_version = current_version;
	}
	
	public String getMessage() {
		String out = super.getMessage();
		out+="version: "+version+" current version: "+current_version;
		return out;
	}
	public Object[] getParameters() {
		// The floats are autoboxed to Float objects.
		Object[] parameters = {version,current_version};
		return parameters;
	}
}
