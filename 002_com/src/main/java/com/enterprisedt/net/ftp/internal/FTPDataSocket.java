package com.enterprisedt.net.ftp.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * The data connection of one transfer.
 */
public interface FTPDataSocket {

    /**
     * Opens the connection: connects in passive mode, accepts the server's connection in active
     * mode. Called once the server has answered the transfer command.
     */
    void connect() throws IOException;

    /**
     * Only usable once connect has made the socket.
     */
    InputStream getInputStream() throws IOException;

    /**
     * Only usable once connect has made the socket.
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * @return the address of this end, which the PORT command announces in active mode
     */
    InetAddress getLocalAddress();

    /**
     * @return the port of this end, which the PORT command announces in active mode
     */
    int getLocalPort();

    /**
     * Ends the transfer's data connection.
     */
    void close() throws IOException;
}
