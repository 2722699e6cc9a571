package com.ibm.de.komle.cm.konnektor.data;

/**<p>
 * Container class, that represents a Gematik service of a Konnektor.
 * 
 *
 */

public class KonnektorService {
	
	private String nameSpace = null;
	private String version = null;
	private String endpointLocation = null;
	private String endpointTlsLocation = null;
	
	/**<p>
	 * Constructor.
	 * 
	 * @param nameSpace name space of service
	 * @param version version of service
	 * @param endpointLocation endpoint location of service
	 * @param endpointTlsLocation TLS endpoint location of service
	 */
	
	public KonnektorService(String nameSpace, String version, String endpointLocation, String endpointTlsLocation) {
		// Any argument may be null; the collection passes a null plain endpoint when the service
		// version lists none.
		this.nameSpace = nameSpace;
		this.version = version;
		this.endpointLocation = endpointLocation;
		this.endpointTlsLocation = endpointTlsLocation;
	}
	
	/**<p>
	 * Returns the value of the endpoint location or - in case of the boolean parameter <code>useTls</code> set to <code>true</code> - the 
	 * TLS endpint location value.
	 * 
	 * @param useTls boolean value
	 * @return endpoint location
	 */

	public String getEndpointLocation(boolean useTls) {
		// No fallback: if the chosen location is null, null is returned even when the other one is
		// set.
		if (useTls) return endpointTlsLocation;
		else return endpointLocation;
	}

	/**<p>
	 * Returns the name space of the service.
	 * 
	 * @return name space of the service
	 */
	
	public String getNameSpace() {
		return nameSpace;
	}

	/**<p>
	 * Sets the name space for the service.
	 * 
	 * @param nameSpace name space of the service
	 */
	
	public void setNameSpace(String nameSpace) {
		// Setters change only this object; a collection holding it returns the new values from
		// then on.
		this.nameSpace = nameSpace;
	}

	/**<p>
	 * Returns the version of the service.
	 * 
	 * @return version of the service
	 */
	
	public String getVersion() {
		return version;
	}

	/**<p>
	 * Sets the version of the service.
	 * 
	 * @param version version of the service
	 */
	
	public void setVersion(String version) {
		this.version = version;
	}

	/**<p>
	 * Returns the endpoint location of the service.
	 * 
	 * @return endpint location
	 */
	
	public String getEndpointLocation() {
		return endpointLocation;
	}

	/**<p>
	 * Sets the endpoint location of the service.
	 * 
	 * @param endpointLocation endpoint location of the service
	 */
	
	public void setEndpointLocation(String endpointLocation) {
		this.endpointLocation = endpointLocation;
	}

	/**<p>
	 * Returns the TLS endpoint location of the service.
	 * 
	 * @return TLS endpoint location
	 */
	
	public String getEndpointTlsLocation() {
		return endpointTlsLocation;
	}

	/**<p>
	 * Sets the TLS endpoint location of the service.
	 * 
	 * @param endpointTlsLocation TLS endpoint location of the service
	 */
	
	public void setEndpointTlsLocation(String endpointTlsLocation) {
		this.endpointTlsLocation = endpointTlsLocation;
	}	

}
