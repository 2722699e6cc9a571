/*
 * Wraps a parsed X509Cert so callers can read its subject, issuer and validity dates, write it as
 * PEM, or compare it with another certificate. A certificate from java.security is turned into
 * this form by re-parsing its encoded bytes. Equality and hash code both use the DER bytes, so two
 * wrappers of the same certificate are equal and work as set members or map keys.
 */
package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.puretls.cert.DistinguishedName;
import com.enterprisedt.net.puretls.cert.WrappedObject;
import com.enterprisedt.net.puretls.cert.X509Cert;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Date;

/**
 * An X.509 certificate, as a server presents it or as an SSLFTPCertificateStore holds it.
 */
public class SSLFTPCertificate {

    private X509Cert cert;

    public SSLFTPCertificate(X509Cert cert) {
        this.cert = cert;
    }

    public SSLFTPCertificate(Certificate cert) throws SSLFTPCertificateException {
        try {
            // Both a failure to get the encoded bytes and a failure to parse them become an
            // SSLFTPCertificateException that keeps only the message.
            this.cert = new X509Cert(cert.getEncoded());
        } catch (CertificateEncodingException ex) {
            throw new SSLFTPCertificateException(ex.getMessage());
        } catch (IOException ex) {
            throw new SSLFTPCertificateException(ex.getMessage());
        }
    }

    X509Cert getInternalCert() {
        return cert;
    }

    public byte[] getCertDER() {
        return cert.getDER();
    }

    public DistinguishedName getSubjectName() {
        return cert.getSubjectName();
    }

    public Date getValidityNotBefore() {
        return cert.getValidityNotBefore();
    }

    public Date getValidityNotAfter() {
        return cert.getValidityNotAfter();
    }

    /**
     * Writes the certificate in PEM form.
     */
    public void writePEM(OutputStream out) throws IOException {
        // The writer is flushed but not closed, so the caller's stream stays open and can take
        // more output.
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(out));
        WrappedObject.writeHeader("CERTIFICATE", w);
        WrappedObject.writeObject(getCertDER(), "CERTIFICATE", w);
        w.flush();
    }

    /**
     * @param details whether to add the issuer and the validity dates to the subject
     */
    public String toString(boolean details) {
        // With details, the output looks like "Subject: ...", then a newline and "Issuer: ...",
        // then a newline and "Valid from <date> until <date>".
        StringBuffer sb = new StringBuffer("Subject: ").append(cert.getSubjectName());
        if (details) {
            sb.append("\nIssuer: ").append(cert.getIssuerName())
              .append("\nValid from ").append(getValidityNotBefore())
              .append(" until ").append(getValidityNotAfter());
        }
        return sb.toString();
    }

    public String toString() {
        return toString(false);
    }

    public boolean equals(Object o) {
        // A null argument or another type gives false, and the byte-wise comparison matches the
        // hash code below.
        return (o instanceof SSLFTPCertificate) && Arrays.equals(getCertDER(), ((SSLFTPCertificate)o).getCertDER());
    }

    public int hashCode() {
        return Arrays.hashCode(getCertDER());
    }
}
