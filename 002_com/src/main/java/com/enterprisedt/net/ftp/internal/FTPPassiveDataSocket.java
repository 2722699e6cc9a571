/*
 * Passive data connection: the constructor only stores the server's host, port and timeout, and
 * connect opens the socket through the factory, so the stream getters need connect to have
 * succeeded first.
 */
package com.enterprisedt.net.ftp.internal;

import com.enterprisedt.util.proxy.ProxySettings;
import com.enterprisedt.util.proxy.StreamSocket;
import com.enterprisedt.util.proxy.StreamSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Passive-mode data connection: the client connects to the host and port the server named.
 */
public class FTPPassiveDataSocket implements FTPDataSocket {

    protected String remoteHost;

    protected int port;

    protected int timeout;

    protected StreamSocket sock;

    /**
     * Proxy that the connection goes through, or null for a direct one.
     */
    public ProxySettings proxySettings;

    public FTPPassiveDataSocket(String remoteHost, int port, int timeout) {
        this.remoteHost = remoteHost;
        this.port = port;
        this.timeout = timeout;
    }

    public void connect() throws IOException {
        // Goes through proxySettings when it is set before this call; a later change has no effect
        // on this socket.
        sock = StreamSocketFactory.getConnectedSocket(remoteHost, port, timeout, proxySettings);
    }

    public InputStream getInputStream() throws IOException {
        return sock.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return sock.getOutputStream();
    }

    public InetAddress getLocalAddress() {
        // Null until connect has succeeded and again after close.
        return sock != null ? sock.getLocalAddress() : null;
    }

    public int getLocalPort() {
        // Always -1, connected or not.
        return -1;
    }

    public void close() throws IOException {
        // Nulling sock makes a second close do nothing.
        if (sock != null) {
            sock.close();
            sock = null;
        }
    }
}
