package com.ibm.de.komle.cm.konnektor.data;

import java.util.List;

/**<p>
 * Implementation of a data class of some signs information used by the Konnektor SOAP interface.
 * 
 *
 */

public class Signs {
	
	/**
	 * All options start as null, so an unset option can be told apart from an explicit false or
	 * empty list.
	 */
	public List<String> attributeCertificates = null;
	public String signaturePolicy = null;
	public Boolean includeEContent = null;
	public List<String> includeObjects = null;
	public String returnUpdatedSignature = null;
	public List<String> schemas = null;
	public String signaturePlacement = null;
	public String signatureType = null;
	public List<String> xsltStylesheets = null;
	public Boolean includeRevocationInfo = null;
	public String documentName = null;

}
