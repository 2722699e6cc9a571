package com.enterprisedt.util.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * A connected socket, plain or secure, direct or through a proxy.
 */
public interface StreamSocket {

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    /**
     * @return the address of the peer (the target host, not the proxy)
     */
    InetAddress getInetAddress();

    /**
     * Not covered by the target rule stated for getInetAddress.
     */
    InetAddress getLocalAddress();

    int getSoTimeout() throws IOException;

    /**
     * In ms; getConnectedSocket sets it to the connect timeout, so the proxy handshake reads are
     * bounded too (0 for none).
     */
    void setSoTimeout(int timeout) throws IOException;

    boolean isSecureMode();

    void close() throws IOException;
}
