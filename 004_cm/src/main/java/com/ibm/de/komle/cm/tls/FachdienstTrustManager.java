/*
 * Decides whether a TLS server's certificate chain is trusted by asking a Konnektor to verify each
 * certificate, using the mandant, client system, workplace and user ids fixed at construction.
 * Checks of client certificates are refused outright.
 */
package com.ibm.de.komle.cm.tls;

import com.ibm.de.komle.cm.konnektor.Konnektor;
import com.ibm.de.komle.cm.konnektor.KonnektorException;
import com.ibm.de.komle.cm.logger.FehlerLogger;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class FachdienstTrustManager implements X509TrustManager {
	
	private Konnektor conn = null;
	private String mandantId = null;
	private String clientsystemId = null;
	private String workplaceId = null;
	private String userId = null;

	public FachdienstTrustManager(Konnektor konnektor, String mid, String cid, String wid, String uid) throws Exception {
		
		this.conn = konnektor;  
		this.mandantId = mid;
		this.clientsystemId =cid;
		this.workplaceId = wid;
		this.userId = uid;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException("method 'checkClientTrusted' should not be in use");
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {

		try {
			for (X509Certificate cert : certs) {
				// The first argument is a call id made from the current thread id plus
				// "/TrustManager". The ids go in client system, mandant, user, workplace order,
				// which differs from the constructor's order. The loop stops at the first
				// certificate the connector rejects, and an empty array passes without any
				// connector call.
				boolean valid = this.conn.verifyCertificate("" + Thread.currentThread().getId() + "/TrustManager", this.clientsystemId,	this.mandantId, this.userId, this.workplaceId, cert);
				if (!valid) {
					throw new CertificateException("certificate not valid");
				}
			}
		} catch (KonnektorException e) {
			FehlerLogger.writeFehlerLog("" + Thread.currentThread().getId(), "error in checking certificates with connector", e);
			// a certificate that could not be verified is not trusted
			throw new CertificateException("error in checking certificates with connector", e);
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
