/*
 * Active data connection built on a server socket the caller has already opened: its address and
 * port can be read before connect for announcing, and connect then takes the server's incoming
 * connection as the stream socket.
 */
package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.internal.FTPDataSocket;
import com.enterprisedt.util.proxy.ProxyServerSocket;
import com.enterprisedt.util.proxy.StreamSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Active-mode data connection: waits on a (possibly proxied) server socket for the FTP server
 * to connect.
 */
public class ProFTPActiveDataSocket implements FTPDataSocket {

    protected ProxyServerSocket serverSocket;

    protected StreamSocket sock;

    public ProFTPActiveDataSocket(ProxyServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    public void connect() throws IOException {
        // Blocks until the server connects; the stream getters fail until this has returned.
        sock = serverSocket.accept();
    }

    public InputStream getInputStream() throws IOException {
        return sock.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return sock.getOutputStream();
    }

    public InetAddress getLocalAddress() {
        // Read from the listening socket, so these work before connect.
        return serverSocket.getInetAddress();
    }

    public int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        try {
            if (sock != null)
                sock.close();
        } finally {
            serverSocket.close();
        }
    }
}
