// Stand-in for the puretls TLS stack (JSSE does the work): a peer's certificate chain was refused.
package com.enterprisedt.net.puretls.cert;

import com.enterprisedt.net.puretls.SSLException;

import java.util.Vector;

public class CertificateVerifyException extends SSLException {

    private final Vector certificates;

    /**
     * @param certificates the refused chain as X509Cert, root first
     */
    public CertificateVerifyException(String message, Vector certificates) {
        super(message);
        this.certificates = certificates;
    }

    public Vector getCertificates() {
        return certificates;
    }
}
