package com.ibm.de.komle.cm.konnektor;

/**
 * Enumeration for Konnektor methods.
 * The <code>name</code> is a unique method identifier.
 * The <code>soapAction</code> string represents the SOAPAction to be set in the SOAP call
 * to perform the represented Konnektor service call. 
 */
public enum KonnektorMethod {
	
	/**
	 * Each SOAPAction value keeps its surrounding double quotes, because the HTTP SOAPAction
	 * header carries the action URI as a quoted string. Each name is the identifier that refers to
	 * the call, separate from the service operation in the URI.
	 */
	DECRYPT_DOCUMENT("decryptMessage", "\"http://ws.gematik.de/conn/crypt/EncryptionService/v6.1#DecryptDocument\""),
	ENCRYPT_DOCUMENT("encryptMessage", "\"http://ws.gematik.de/conn/EncryptionService/v6.1#EncryptDocument\""),
	GET_CARDS("getCards", "\"http://ws.gematik.de/conn/EventService/v7.2#GetCards\""),
	GET_JOB_NUMBER("getJobNumber", "\"http://ws.gematik.de/conn/SignatureService/v7.4#GetJobNumber\""),
	GET_PIN_STATUS("getPinStatus", "\"http://ws.gematik.de/conn/CardService/v8.1#GetPinStatus\""),
	READ_CARD_CERT("readCardCertificates", "\"http://ws.gematik.de/conn/CertificateService/v6.0#ReadCardCertificate\""),
	SIGN_DOCUMENT("signMessage", "\"http://ws.gematik.de/conn/SignatureService/v7.4#SignDocument\""),
	VERIFY_CERT("verifyCertificates", "\"http://ws.gematik.de/conn/CertificateService/v6.0#VerifyCertificate\""),
	VERIFY_DOCUMENT("verifyMessage", "\"http://ws.gematik.de/conn/SignatureService/v7.4#VerifyDocument\""),
	VERIFY_PIN("verifyPin", "\"http://ws.gematik.de/conn/CardService/v8.1#VerifyPin\"");
	
	
	/**
	 * Method name identifier
	 */
	private String name;
	
	/**
	 * SOAPAction used in HTTP header
	 */
	private String soapAction;
	
	
	/**
	 * Constructor.
	 * Sets the {@link #name} and {@link #soapAction} attributes.
	 * @param name The name of the enum type
	 * @param soapAction The SOAPAction of the enum type
	 */
	private KonnektorMethod(String name, String soapAction) {
		// Both values are fixed per constant and are only read through the getters.
		this.name = name;
		this.soapAction = soapAction;
	}
	
	
	/**
	 * Gets the method name
	 * @return the method name
	 */
	public String getName() {
		return name;
	}
	
	
	/**
	 * Returns the SOAPAction
	 * @return the SOAPAction
	 */
	public String getSoapAction() {
		return soapAction;
	}
	
}
