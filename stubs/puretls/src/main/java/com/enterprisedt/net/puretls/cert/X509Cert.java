// Stand-in for the puretls TLS stack (JSSE does the work): an X.509 certificate, parsed by the JDK.
package com.enterprisedt.net.puretls.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

public class X509Cert {

    private final X509Certificate certificate;

    /**
     * @param der the certificate in DER encoding
     */
    public X509Cert(byte[] der) throws IOException {
        try {
            certificate = (X509Certificate)CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException e) {
            throw new IOException("Not an X.509 certificate: " + e.getMessage(), e);
        }
    }

    public X509Cert(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public byte[] getDER() {
        try {
            return certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public DistinguishedName getSubjectName() {
        return new DistinguishedName(certificate.getSubjectX500Principal());
    }

    public DistinguishedName getIssuerName() {
        return new DistinguishedName(certificate.getIssuerX500Principal());
    }

    public Date getValidityNotBefore() {
        return certificate.getNotBefore();
    }

    public Date getValidityNotAfter() {
        return certificate.getNotAfter();
    }
}
