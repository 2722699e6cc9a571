package com.ibm.de.komle.cm.konnektor.data;

/**<p>
 * Data class of a certificate read from a card by means of the Konnektor SOAP interface:
 * the certificate reference (e.g. "C.ENC") and the DER-encoded certificate.
 *
 */

public class Cert {

	private String certRef = null;
	private byte[] content = null;

	public Cert(String certRef, byte[] content) {
		this.certRef = certRef;
		this.content = content;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes to it show in this object.
	 */
	public byte[] getContent() {
		return content;
	}

}
