package com.enterprisedt.util.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * A listening socket for active-mode data connections: a local server socket, or a SOCKS BIND
 * on the proxy when one is set.
 */
public class ProxyServerSocket {

    private final ProxySettings proxySettings;
    private Listener serverSocket;
    private PlainStreamSocket proxySocket;
    private InetSocketAddress bound;
    private InetAddress localAddress;
    /**
     * Kept so a timeout set before bind still applies to the listener or the proxy connection that
     * bind makes.
     */
    private int timeout;

    public ProxyServerSocket(ProxySettings proxySettings) {
        this.proxySettings = proxySettings;
    }

    /**
     * The address to announce when the socket listens on all interfaces.
     */
    public void setLocalAddress(InetAddress localAddress) {
        this.localAddress = localAddress;
    }

    public void setSoTimeout(int timeout) throws IOException {
        this.timeout = timeout;
        if (serverSocket != null)
            serverSocket.setSoTimeout(timeout);
    }

    /**
     * Starts listening. Directly, binds port on address; through a SOCKS proxy, asks the proxy to
     * accept one connection from address (the FTP server).
     *
     * @param port local port, 0 for any
     * @param address local address to bind, or the host expected to connect through the proxy
     * @throws IOException if the bind fails
     */
    public void bind(int port, InetAddress address) throws IOException {
        if (proxySettings == null || proxySettings.isDirect()) {
            serverSocket = new Listener();
            // Set before bind, which the unbound Listener allows.
            serverSocket.setSoTimeout(timeout);
            serverSocket.bind(new InetSocketAddress(address, port));
            return;
        }
        // Only SOCKS can bind, so an HTTP proxy is refused before any connection is opened.
        if (proxySettings.getProxyType() == ProxyType.HTTP)
            throw new IOException("HTTP proxies cannot accept connections");
        proxySocket = (PlainStreamSocket)StreamSocketFactory.getConnectedSocket(
            proxySettings.getProxyAddress(), proxySettings.getProxyPort(), timeout, null);
        // bound holds the address and port that the proxy reports for the bind.
        bound = StreamSocketFactory.request(proxySocket, StreamSocketFactory.BIND,
            address.getHostAddress(), port, proxySettings);
    }

    /**
     * @return the address the FTP server must connect to
     */
    public InetAddress getInetAddress() {
        // Valid only after bind; before it, both branches throw NullPointerException.
        if (proxySocket != null) {
            InetAddress addr = bound.getAddress();
            // An unset or wildcard address from the proxy is replaced by the proxy host's own
            // address.
            return addr == null || addr.isAnyLocalAddress() ? proxySocket.getInetAddress() : addr;
        }
        InetAddress addr = serverSocket.getInetAddress();
        // A wildcard listener announces localAddress when one is set, and otherwise the wildcard
        // itself.
        return addr.isAnyLocalAddress() && localAddress != null ? localAddress : addr;
    }

    /**
     * @return the port the FTP server must connect to
     */
    public int getLocalPort() {
        return proxySocket != null ? bound.getPort() : serverSocket.getLocalPort();
    }

    /**
     * Waits for the FTP server to connect.
     */
    public StreamSocket accept() throws IOException {
        if (proxySocket != null) {
            // Waits for the proxy's second reply and returns the proxy connection itself, so each
            // bind accepts only one connection.
            StreamSocketFactory.readReply(proxySocket.getInputStream(), proxySettings);
            return proxySocket;
        }
        return serverSocket.acceptPlain();
    }

    /** A server socket that accepts into PlainStreamSocket. */
    private static class Listener extends ServerSocket {
        Listener() throws IOException {
        }

        PlainStreamSocket acceptPlain() throws IOException {
            PlainStreamSocket sock = new PlainStreamSocket();
            // implAccept fills the PlainStreamSocket, so the accepted socket is a StreamSocket.
            implAccept(sock);
            return sock;
        }
    }

    public void close() throws IOException {
        // Either socket may be unset; close before bind does nothing.
        if (serverSocket != null)
            serverSocket.close();
        if (proxySocket != null)
            proxySocket.close();
    }
}
