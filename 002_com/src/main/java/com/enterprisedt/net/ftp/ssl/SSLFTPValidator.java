package com.enterprisedt.net.ftp.ssl;

import java.util.Vector;

/**
 * Decides whether the certificate chain that a server presents is accepted.
 */
public interface SSLFTPValidator {

    /**
     * @param suggestion whether the chain verified against the trusted root certificates
     * @param chain the server's chain as SSLFTPCertificate, root first and the server's own certificate last
     * @param hostname the host the client connected to
     * @return true to go on with the connection
     * @throws SSLFTPException if the chain is refused, giving the reason
     */
    boolean validateServerCertificate(boolean suggestion, Vector chain, String hostname) throws SSLFTPException;
}
