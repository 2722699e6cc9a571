package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.puretls.cert.X509Cert;

import java.util.Vector;

/**
 * A certificate was refused or could not be read; holds the refused chain where there is one.
 */
public class SSLFTPCertificateException extends SSLFTPException {

    /**
     * Null unless the chain constructor was used.
     */
    private Vector certificates;

    public SSLFTPCertificateException(String message) {
        super(message);
    }

    /**
     * @param chain the refused chain as X509Cert, root first and the server's own certificate last
     */
    public SSLFTPCertificateException(String message, Vector chain) {
        super(message);
        certificates = new Vector();
        // Each element must be an X509Cert or a ClassCastException is thrown; a null chain throws
        // NullPointerException.
        for (int i = 0; i < chain.size(); i++)
            certificates.add(new SSLFTPCertificate((X509Cert)chain.elementAt(i)));
    }

    /**
     * @return the refused chain as SSLFTPCertificate, root first; null if there is none
     */
    public Vector getCertificates() {
        return certificates;
    }
}
