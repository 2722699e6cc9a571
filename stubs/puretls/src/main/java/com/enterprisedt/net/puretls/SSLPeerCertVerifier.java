// Stand-in for the puretls TLS stack (JSSE does the work): decides on the certificate chain a peer presents.
package com.enterprisedt.net.puretls;

import java.util.Vector;

public interface SSLPeerCertVerifier {

    /**
     * @param certVec the peer's chain as X509Cert, root first and the peer's own certificate last
     * @param verified whether the chain verified against the context's root certificates
     * @return true to go on with the handshake
     */
    boolean acceptPeerCertificate(Vector certVec, boolean verified);
}
