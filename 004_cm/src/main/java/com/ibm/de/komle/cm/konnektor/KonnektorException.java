/*
 * Exception for failed Konnektor calls that keeps an optional gematik ErrorDocument.Error next to
 * the message and cause, and whose toString expands that error into multi-line text.
 */
package com.ibm.de.komle.cm.konnektor;

import de.gematik.ws.tel.error.v20.ErrorDocument;

import java.io.StringWriter;

public class KonnektorException extends Exception {
	
	private static final long serialVersionUID = -4589705514414853868L;
	
	/**
	 * Stays null when the constructor gets no gematik error; toString then prints only the base
	 * exception text.
	 */
	private ErrorDocument.Error error = null;

	
	public KonnektorException(String msg, ErrorDocument.Error error, Exception exc) {
		super(msg, exc);
		this.error = error;
	}
	
	
	public ErrorDocument.Error getError() {
		return error;
	}
	
	
	/**
	 * Starts with Throwable's class-and-message line, then appends MessageID and a Timestamp that
	 * is left empty when absent. A framed block follows for each trace entry, but only if the
	 * trace array is non-empty.
	 */
	public String toString() {
		StringWriter sw = new StringWriter();
		sw.append(super.toString());
		if (error != null) {
			sw.append("\n  gematik Error:");
			sw.append("\n    MessageID: " + error.getMessageID());
			sw.append("\n    Timestamp: " + 
					(error.getTimestamp() != null ? error.getTimestamp().toString() : "")
			);
			if (error.sizeOfTraceArray() > 0) {
				sw.append("\n    Traces");
				for (ErrorDocument.Error.Trace t : error.getTraceArray()) {
					sw.append("\n      ++++++++++++++++++++");
					sw.append("\n      +  comp type : " + t.getCompType());			
					sw.append("\n      +  error text: " + t.getErrorText());
					sw.append("\n      +  error type: " + t.getErrorType());
					sw.append("\n      +  event ID  : " + t.getEventID());
					sw.append("\n      +  instance  : " + t.getInstance());
					sw.append("\n      +  reference : " + t.getLogReference());
					sw.append("\n      +  severity  : " + t.getSeverity());
					sw.append("\n      +  code      : " + t.getCode());
					sw.append("\n      +  detail    : " + t.getDetail());
					sw.append("\n      ++++++++++++++++++++");
				}
			}
		}
		return sw.toString();
	}
}
