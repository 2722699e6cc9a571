package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.puretls.SSLContext;
import com.enterprisedt.net.puretls.SSLSocket;
import com.enterprisedt.util.proxy.ProxyServerSocket;
import com.enterprisedt.util.proxy.ProxySettings;
import com.enterprisedt.util.proxy.StreamSocket;

import java.io.IOException;

/**
 * Listening socket for active-mode FTPS data connections: each accepted connection is wrapped
 * in an SSL socket of the given context (the client still takes the client side of the handshake).
 */
class SSLProxyServerSocket extends ProxyServerSocket {

    /**
     * The SSL context
     */
    private SSLContext sslContext;

    SSLProxyServerSocket(SSLContext sslContext, ProxySettings proxySettings) {
        super(proxySettings);
        this.sslContext = sslContext;
    }

    public StreamSocket accept() throws IOException {
        // No handshake happens here; SSLFTPActiveDataSocket.connect starts it after accept
        // returns. Through a proxy, the wrapped socket is the proxy connection itself.
        return new SSLSocket(sslContext, super.accept());
    }
}
