// Stand-in for the puretls TLS stack: a TLS client socket over a connected StreamSocket, done by a JSSE socket
// layered on it. Until the handshake (and again after the TLS closure) its streams are the plain socket's.
package com.enterprisedt.net.puretls;

import com.enterprisedt.net.puretls.cert.CertificateVerifyException;
import com.enterprisedt.net.puretls.cert.X509Cert;
import com.enterprisedt.util.proxy.StreamSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;

public class SSLSocket implements StreamSocket {

    private final SSLContext context;

    /** the connected plain socket */
    private final StreamSocket socket;

    /** the JSSE socket, from the handshake on */
    private javax.net.ssl.SSLSocket ssl;

    /** whether the streams are the TLS ones */
    private boolean secure = false;

    /**
     * @param socket a connected socket; the handshake runs here if the context's policy says so
     */
    public SSLSocket(SSLContext context, StreamSocket socket) throws IOException {
        this.context = context;
        this.socket = socket;
        if (context.getPolicy().handshakeOnConnectP())
            handshake();
    }

    /**
     * Runs the TLS handshake as client. A chain that the context refuses gives CertificateVerifyException.
     */
    public void handshake() throws IOException {
        ssl = context.createSocket((Socket)socket);
        try {
            ssl.startHandshake();
        } catch (javax.net.ssl.SSLException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof CertificateVerifyException)
                    throw (CertificateVerifyException)t;
            }
            throw new SSLException(e.getMessage(), e);
        }
        secure = true;
    }

    public String getVersionString() {
        return ssl == null ? null : ssl.getSession().getProtocol();
    }

    /**
     * @return the peer's chain as X509Cert, root first and the peer's own certificate last; empty before the
     *         handshake
     */
    public Vector getCertificateChain() {
        Vector chain = new Vector();
        if (ssl != null) {
            try {
                Certificate[] certs = ssl.getSession().getPeerCertificates();
                for (int i = certs.length - 1; i >= 0; i--)
                    chain.add(new X509Cert((X509Certificate)certs[i]));
            } catch (SSLPeerUnverifiedException e) {
                // no chain: none was sent
            }
        }
        return chain;
    }

    /** Sends the TLS closure alert; from then on the streams are the plain socket's. */
    public void sendClose() throws IOException {
        if (secure) {
            secure = false;
            ssl.shutdownOutput();
        }
    }

    /**
     * Reads to the peer's TLS closure alert.
     * @param ignoreEOF whether the connection may end without the alert
     */
    public void waitForClose(boolean ignoreEOF) throws IOException {
        secure = false;
        if (ssl == null || ssl.isInputShutdown())
            return;
        InputStream in = ssl.getInputStream();
        try {
            while (in.read() != -1) {
                // discard what is left before the alert
            }
        } catch (javax.net.ssl.SSLException e) {
            if (!ignoreEOF)
                throw new SSLPrematureCloseException("Connection closed without TLS closure alert", e);
        }
    }

    /** Drops TLS without closure alerts; the streams are the plain socket's again. */
    public void unsecure() {
        secure = false;
    }

    /** Closes the connection without closure alerts. */
    public void hardClose() throws IOException {
        secure = false;
        socket.close();
    }

    /** Closes the connection, first exchanging closure alerts if the policy waits on close. */
    public void close() throws IOException {
        if (secure) {
            if (context.getPolicy().waitOnCloseP()) {
                sendClose();
                waitForClose(true);
            }
            ssl.close();
        }
        hardClose();
    }

    public InputStream getInputStream() throws IOException {
        return secure ? ssl.getInputStream() : socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return secure ? ssl.getOutputStream() : socket.getOutputStream();
    }

    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    public int getSoTimeout() throws IOException {
        return socket.getSoTimeout();
    }

    public void setSoTimeout(int timeout) throws IOException {
        socket.setSoTimeout(timeout);
    }

    public boolean isSecureMode() {
        return secure;
    }
}
