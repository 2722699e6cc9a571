/*
 * Reports an unknown project, appending the project id to the base message text only when one was
 * given.
 */
package com.ibm.de.mainz.dorvemex.messages;

import com.ibm.de.mainz.dorvemex.Messages;

public class UnknownProject extends Messages {
	private String projectid = null;

	public UnknownProject()	{
		super("UnknownProject");
	}

	public UnknownProject(String projectid) {
		super("UnknownProject");
		this.projectid = projectid;
	}
	
	public String getMessage() {
		String out = super.getMessage();
		if(projectid!=null)
			out += " "+projectid;
		return out;
	}
	public Object[] getParameters() {
		// Holds null when built without an id.
		Object[] parameters = {projectid};
		return parameters;
	}
}
