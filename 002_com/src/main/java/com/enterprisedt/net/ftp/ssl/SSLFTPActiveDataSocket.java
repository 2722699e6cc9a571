package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.pro.ProFTPActiveDataSocket;
import com.enterprisedt.net.puretls.SSLSocket;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;

/**
 * Subclass of ProFTPActiveDataSocket that uses SSL sockets
 * and provides active socket functionality.
 */
class SSLFTPActiveDataSocket extends ProFTPActiveDataSocket {

    /**
     * Flag controlling whether to send closure alert on shutdown
     */
    private boolean sendClosureAlert;

    /**
     * Flag controlling whether to wait for closure alert on shutdown
     */
    private boolean waitForClosureResponse;

    private static Logger logger = Logger.getLogger("SSLFTPActiveDataSocket");

    /**
     * @param serverSocket the listening socket
     * @param flags configuration flags, as for SSLFTPPassiveDataSocket
     */
    SSLFTPActiveDataSocket(SSLProxyServerSocket serverSocket, int flags) {
        super(serverSocket);
        // True only when bits 0 and 1 of flags are both clear: flags 0 gives true, and flags 1, 2
        // or 3 give false.
        sendClosureAlert = (flags & 3) < 1;
        // The same rule for bits 2 and 3, so flags 4 still sends the alert but does not wait for
        // the reply.
        waitForClosureResponse = (flags & 0xc) < 1;
    }

    /**
     * Accepts the server's connection and performs the SSL handshake on it
     */
    public void connect() throws IOException {
        super.connect();
        logger.debug("Starting SSL handshake on active data socket");
        ((SSLSocket)sock).handshake();
        logger.debug("SSL handshake on active data socket complete");
    }

    /**
     * Close down the socket cleanly - sends SSL closure alert
     * and waits for closure response
     */
    public void close() throws IOException {
        try {
            if (sock != null) {
                SSLSocket sslSock = (SSLSocket)sock;
                if (sendClosureAlert) {
                    logger.debug("Sending SSL closure alert on active data socket");
                    sslSock.sendClose();
                    // The wait is reached only when the alert was sent.
                    if (waitForClosureResponse) {
                        logger.debug("Waiting for SSL closure response on active data socket");
                        sslSock.waitForClose(false);
                    }
                }
                sslSock.hardClose();
                // Cleared so that a second close skips the SSL shutdown and only closes the
                // listener again.
                sock = null;
            }
        } finally {
            // In finally so the listening socket is closed even if the closure exchange throws.
            serverSocket.close();
        }
    }
}
