package com.ibm.de.komle.cm.tls;

import com.ibm.de.komle.cm.conf.Konfiguration;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**<p>
 * Trust manager of the TLS connection to the Konnektor: if a Konnektor certificate is configured
 * (KONNEKTOR_CERTIFICATE), the Konnektor must present exactly that certificate.
 *
 */

public class KonnektorTrustManager implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Only server chains are checked here, so any call for a client chain fails.
		throw new CertificateException("method 'checkClientTrusted' should not be in use");
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		X509Certificate konnektorCert = Konfiguration.getKonnektorCertificate();
		// Only the leaf certs[0] is compared, using equals on the whole certificate. A null or
		// empty chain fails when a certificate is configured.
		if (konnektorCert != null && (certs == null || certs.length == 0 || !konnektorCert.equals(certs[0]))) {
			throw new CertificateException("certificate of the Konnektor does not match the configured one");
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
