/*
 * Reports the "ErrorProgramTooOld" key with three version floats, appended to the base text in
 * getMessage and handed out as strings by getParameters.
 */
package com.ibm.de.mainz.dorvemex.messages;

import com.ibm.de.mainz.dorvemex.Messages;

public class ErrorProgramTooOld extends Messages {
	private float version;
	private float minimum_version;
	private float current_version;

	public ErrorProgramTooOld(float version, float current_version, float minimum_version) {
		super("ErrorProgramTooOld");
		this.version = version;
		this.current_version = current_version;
		this.minimum_version = minimum_version;
	}

	@Override
	public String getMessage() {
		String out = super.getMessage();
		out += "version: " + version + " current version: " + current_version + "minimum version: " + minimum_version;
		return out;
	}

	@Override
	public Object[] getParameters() {
		// Order matches the constructor arguments, and each float becomes its Float.toString form,
		// so 1.5f gives "1.5".
		Object[] params = { (new Float(version)).toString(), (new Float(current_version)).toString(), (new Float(minimum_version)).toString() };
		return params;
	}

}
