/*
 * Builds TLS socket factories from a context for the protocol named by TLSConstant, set up with
 * the caller's key and trust managers and a fresh SecureRandom.
 */
package com.ibm.de.komle.cm.tls;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SSLFactoryGenerator {
	
	/**
	 * Each call also makes its context the JVM-wide default through SSLContext.setDefault, so the
	 * most recent call decides what SSLContext.getDefault returns anywhere in the process.
	 */
	public static SSLSocketFactory createSSLSocketFactory (KeyManager[] km, TrustManager[] tm) 
																			throws CertificateException, 
																					FileNotFoundException, 
																					IOException,
																					NoSuchAlgorithmException,
																					KeyManagementException {
		
		SSLContext sslContext = SSLContext.getInstance(TLSConstant.getTlsProtocol());
		
	    // initialize SSLContext with the given key and trust managers
        sslContext.init(km, tm, new SecureRandom());
        
        // set SSLContext as default for all new sockets
        SSLContext.setDefault(sslContext);
		
		// create SSLSocketFactory for new TLS-Verbindung
		SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        
        return sslSocketFactory;
	}
	
	public static SSLSocketFactory createKonnektorSSLSocketFactory (KeyManager[] km) 
																				throws CertificateException, 
																						FileNotFoundException, 
																						IOException,
																						NoSuchAlgorithmException,
																						KeyManagementException {
		
		// Wraps a single KonnektorTrustManager, so server chains are judged by it alone. The key
		// managers pass through unchanged, and this context also becomes the process default.
		TrustManager[] tm = new TrustManager[1];
		tm[0] = new KonnektorTrustManager();
		return createSSLSocketFactory(km, tm);

	}
}
