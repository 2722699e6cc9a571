/*
 * Holds the TLS settings shared by the socket code: TLS 1.2 as the only protocol and two lists of
 * allowed cipher suites.
 */
package com.ibm.de.komle.cm.tls;

public class TLSConstant {

    public static String getTlsProtocol() {
    	return "TLSv1.2";
    }

    public static String[] getEnabledProtocols () {
    	return new String[]{"TLSv1.2"};
    }
	
	public static String[] getEnabledCipherSuites() {
		return new String[]{"TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA"};
	}

	/**
	 * A superset of getEnabledCipherSuites that adds ECDHE suites with CBC and GCM modes. Each
	 * getter builds a new array, so a caller may change it without affecting other callers.
	 */
	public static String[] getEnabledCipherSuitesForMailClientSystems() {
		return new String[]{"TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 
								"TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 
								"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 
								"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 
								"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 
								"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
								"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
								"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"};
	}
}
