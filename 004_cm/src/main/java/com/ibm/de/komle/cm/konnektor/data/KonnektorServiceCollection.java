package com.ibm.de.komle.cm.konnektor.data;

import de.gematik.ws.conn.serviceDirectory.v31.ConnectorServicesDocument;
import de.gematik.ws.conn.serviceInformation.v20.ServiceType;
import de.gematik.ws.conn.serviceInformation.v20.VersionType;

/**<p>
 * Container Class for managing all the different gematik services available at the connected Konnektor.
 * Provides methods to return the service endpoints when only the service name is known.
 * 
 *
 */

public class KonnektorServiceCollection {
	
	/**
	 * Only these five services are kept; other services in the service directory are read and
	 * dropped.
	 */
	public enum KonnektorServiceName {CARD, CERTIFICATE, ENCRYPTION, EVENT, SIGNATURE};

	/**
	 * TLS is the default so that the one-argument constructor selects the TLS endpoint of every
	 * service.
	 */
	private boolean useTlsEndpoint = true;
	
	private KonnektorService cardService = null;
	private KonnektorService certificateService = null;
	private KonnektorService encryptionService = null;
	private KonnektorService eventService = null;
	private KonnektorService signatureService = null;
	
	/**<p>
	 * Constructor.
	 * 
	 * @param cs a <code>ConnectorServices</code> object holding all the information from an 
	 * <code>XmlObject</code> for accessing different Konnektor services. Usually, the 
	 * <code>ConnectorServices</code> object is retrieved from using the "GetServiceInformation"
	 * service of the SOAP interface of the connected Konnektor.
	 * @param useTlsEndpoint value determining if either the plaintex or the TLS endpoint of the different
	 * Konnektor service object should be used
	 */
	
	public KonnektorServiceCollection(ConnectorServicesDocument.ConnectorServices cs, boolean useTlsEndpoint) {
		
		this.useTlsEndpoint = useTlsEndpoint;
		
		// get the service endpoint information
		for (ServiceType st : cs.getServiceInformation().getServiceArray()) {
			// A service without a versions element adds nothing, so its field stays null until
			// checkConfiguration reports it.
			VersionType[] vta = st.getVersions() != null ? st.getVersions().getVersionArray() : null;
			if (vta != null) {
				for (VersionType vt : vta) {
					String nameSpace = vt.getTargetNamespace();
					String version = vt.getVersion();
					String endpointPlain = null;
					// The plain endpoint is optional; the TLS endpoint is read without a null
					// check, so a version lacking it throws here.
					if (vt.getEndpoint() != null) endpointPlain = vt.getEndpoint().getLocation();
					String endpointTls = vt.getEndpointTLS().getLocation();
					KonnektorService service = new KonnektorService(nameSpace, version, endpointPlain, endpointTls);
					// Matching is by namespace prefix, so any version number after "v" fits; when
					// a service lists several versions, the last one read wins.
					if (nameSpace.startsWith("http://ws.gematik.de/conn/CardService/WSDL/v")) cardService = service;
					else if (nameSpace.startsWith("http://ws.gematik.de/conn/CertificateService/WSDL/v")) certificateService = service;
					else if (nameSpace.startsWith("http://ws.gematik.de/conn/EncryptionService/WSDL/v")) encryptionService = service;
					else if (nameSpace.startsWith("http://ws.gematik.de/conn/EventService/WSDL/v")) eventService = service;
					else if (nameSpace.startsWith("http://ws.gematik.de/conn/SignatureService/WSDL/v")) signatureService = service;
				}
			}
		}
		
	}
	
	/**<p>
	 * Constructor using TLS as default.
	 * 
	 * @param cs cs a <code>ConnectorServices</code> object holding all the information from an 
	 * <code>XmlObject</code> for accessing different Konnektor services. Usually, the 
	 * <code>ConnectorServices</code> object is retrieved from using the "GetServiceInformation"
	 * service of the SOAP interface of the connected Konnektor.
	 */

	public KonnektorServiceCollection(ConnectorServicesDocument.ConnectorServices cs) {
		// Same as calling the two-argument constructor with useTlsEndpoint set to true.
		this(cs, true);
	}
	
	/**<p>
	 * Consistency check of the constructed service collection.
	 * 
	 * @throws Exception if one of the required services is missing
	 */
	
	public void checkConfiguration() throws Exception {
		// Reports only the first missing service in the order card, certificate, encryption,
		// event, signature, and should be called before getEndpointLocation.
		if	(cardService == null) throw new Exception("error in evaluating 'card' service");
		else if	(certificateService == null) throw new Exception("error in evaluating 'certificate' service");
		else if	(encryptionService == null) throw new Exception("error in evaluating 'encryption' service");
		else if	(eventService == null) throw new Exception("error in evaluating 'event' service");
		else if	(signatureService == null) throw new Exception("error in evaluating 'signature' service");
	}

	/**<p>
	 * Returns the endpoint location for the requested service, depending on initially set configuration value, whether to return
	 * the plaintext or - the default - the TLS endpoint. 
	 * 
	 * @param service <code>KonnektorServiceName</code> instance
	 * @return endpoint location
	 */

	public String getEndpointLocation(KonnektorServiceName service) {
		// Stays empty only if service matches no case; a null argument throws in the switch
		// instead.
		String location = "";
		switch(service) {
			case CARD : {
				// Throws NullPointerException when this service was not found; the returned
				// location itself may also be null.
				location = cardService.getEndpointLocation(useTlsEndpoint);
				break;
			}
			case CERTIFICATE : {
				location = certificateService.getEndpointLocation(useTlsEndpoint);
				break;
			}
			case ENCRYPTION : {
				location = encryptionService.getEndpointLocation(useTlsEndpoint);
				break;
			}
			case EVENT : {
				location = eventService.getEndpointLocation(useTlsEndpoint);
				break;
			}
			case SIGNATURE : {
				location = signatureService.getEndpointLocation(useTlsEndpoint);
				break;
			}
		}
		return location;
	}
	
	/**<p>
	 * Returns the object holding the information for the card service.
	 * 
	 * @return <code>KonnektorService</code> object
	 */

	public KonnektorService getCardService() {
		return cardService;
	}

	/**<p>
	 * Returns the object holding the information for the certificate service.
	 * 
	 * @return <code>KonnektorService</code> object
	 */
	
	public KonnektorService getCertificateService() {
		return certificateService;
	}

	/**<p>
	 * Returns the object holding the information for the encryption service.
	 * 
	 * @return <code>KonnektorService</code> object
	 */
	
	public KonnektorService getEncryptionService() {
		return encryptionService;
	}

	/**<p>
	 * Returns the object holding the information for the event service.
	 * 
	 * @return <code>KonnektorService</code> object
	 */
	
	public KonnektorService getEventService() {
		return eventService;
	}

	/**<p>
	 * Returns the object holding the information for the signatur service.
	 * 
	 * @return <code>KonnektorService</code> object
	 */
	
	public KonnektorService getSignatureService() {
		return signatureService;
	}

}
