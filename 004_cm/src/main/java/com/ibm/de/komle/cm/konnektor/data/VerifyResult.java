package com.ibm.de.komle.cm.konnektor.data;

import java.util.GregorianCalendar;

import x0ProfilesVerificationreportSchema.oasisNamesTcDssX1.VerificationReportType;

/**<p>
 * Container (or data) class for the result of a remote verification operation that is performed
 * by means of the Konnektor SOAP inferface.
 * 
 *
 */

public class VerifyResult {
	
	/**
	 * All fields start as null and stay so for any part the caller never fills in.
	 */
	public String highLevelResult = null;
	public String timestampType = null;
	public GregorianCalendar timestamp = null;
	public VerificationReportType verificationReport = null;

}
