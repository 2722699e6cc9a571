/*
 * Opens TCP connections either straight to the target or through a proxy. In the proxy case it
 * runs the proxy handshake on the same socket before returning it. getConnectedSocket picks the
 * path. request speaks SOCKS4 or SOCKS5 for both CONNECT and BIND. readReply parses one reply, and
 * ProxyServerSocket also uses it to read BIND's second reply. httpConnect issues an HTTP CONNECT.
 * After the handshake, the socket carries the target's bytes directly.
 */
package com.enterprisedt.util.proxy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Makes connected sockets, directly or through a SOCKS4, SOCKS5 or HTTP CONNECT proxy.
 */
public class StreamSocketFactory {

    /**
     * SOCKS command codes, placed in the request's second byte: 1 opens an outgoing connection and
     * 2 asks the proxy to listen for one.
     */
    static final int CONNECT = 1;
    static final int BIND = 2;

    /**
     * Connects to host:port, through the proxy when one is set.
     *
     * @param host target host
     * @param port target port
     * @param timeout connect and read timeout in ms (0 for none)
     * @param proxySettings proxy to go through, or null
     * @return the connected socket
     * @throws IOException if the connection or the proxy handshake fails
     */
    public static StreamSocket getConnectedSocket(String host, int port, int timeout,
            ProxySettings proxySettings) throws IOException {
        PlainStreamSocket sock = new PlainStreamSocket();
        try {
            // Set before connecting, so the proxy handshake reads below also time out instead of
            // blocking. 0 means no timeout.
            sock.setSoTimeout(timeout);
            if (proxySettings == null || proxySettings.isDirect()) {
                sock.connect(new InetSocketAddress(host, port), timeout);
                return sock;
            }
            // Through a proxy, the TCP connection goes to the proxy. The target host is sent only
            // inside the handshake, so the proxy may resolve it.
            sock.connect(new InetSocketAddress(proxySettings.getProxyAddress(),
                    proxySettings.getProxyPort()), timeout);
            if (proxySettings.getProxyType() == ProxyType.HTTP)
                httpConnect(sock, host, port, proxySettings);
            else
                request(sock, CONNECT, host, port, proxySettings);
            try {
                // Records the target so PlainStreamSocket.getInetAddress reports the real peer
                // instead of the proxy. A failed local lookup only leaves the proxy's address in
                // place, because the proxy has already connected.
                sock.target = InetAddress.getByName(host);
            } catch (UnknownHostException ignore) {
                // the proxy resolved it; the peer address stays the proxy's
            }
            return sock;
        } catch (IOException e) {
            // Closes the partly set-up socket on any failure so no connection is left open, then
            // rethrows.
            sock.close();
            throw e;
        }
    }

    /**
     * Sends a SOCKS CONNECT or BIND request and reads the first reply.
     *
     * @return the address and port that the proxy reports
     */
    static InetSocketAddress request(PlainStreamSocket sock, int command, String host, int port,
            ProxySettings settings) throws IOException {
        OutputStream out = sock.getOutputStream();
        DataInputStream in = new DataInputStream(sock.getInputStream());
        if (settings.getProxyType() == ProxyType.SOCKS4) {
            // SOCKS4 carries only an address, so the host is resolved locally. The request is
            // version 4, command, port big-endian (2121 gives bytes 8, 73), the address, the user
            // id, then a NUL terminator.
            byte[] addr = InetAddress.getByName(host).getAddress();
            String user = settings.getProxyUserName() != null ? settings.getProxyUserName() : "";
            out.write(new byte[] {4, (byte)command, (byte)(port >> 8), (byte)port});
            out.write(addr);
            out.write(user.getBytes(StandardCharsets.ISO_8859_1));
            out.write(0);
            out.flush();
            return readReply(in, settings);
        }
        String user = settings.getProxyUserName();
        boolean auth = user != null && user.length() > 0;
        // The greeting lists the offered methods. Without a user it offers only 0 (no
        // authentication). With a user it offers 0 and 2 (username/password) and lets the proxy
        // choose.
        out.write(auth ? new byte[] {5, 2, 0, 2} : new byte[] {5, 1, 0});
        out.flush();
        if (in.readUnsignedByte() != 5)
            throw new IOException("Not a SOCKS5 proxy");
        int method = in.readUnsignedByte();
        // Username/password sub-negotiation: version 1, then the length-prefixed user and
        // password. The second byte of the reply is 0 on success.
        if (method == 2 && auth) {
            byte[] u = user.getBytes(StandardCharsets.UTF_8);
            String password = settings.getProxyPassword() != null ? settings.getProxyPassword() : "";
            byte[] p = password.getBytes(StandardCharsets.UTF_8);
            out.write(1);
            out.write(u.length);
            out.write(u);
            out.write(p.length);
            out.write(p);
            out.flush();
            // Skips the sub-negotiation version byte; only the status that follows is checked.
            in.readUnsignedByte();
            if (in.readUnsignedByte() != 0)
                throw new IOException("SOCKS5 proxy authentication failed");
        }
        else if (method != 0)
            throw new IOException("SOCKS5 proxy accepts no offered authentication method");
        // The host is always sent as a domain name (address type 3), even when it is a dotted IP
        // string, so the proxy does the resolving. Example: host "abc", port 990 gives 5, cmd, 0,
        // 3, 3, 'a','b','c', 3, 222.
        byte[] name = host.getBytes(StandardCharsets.ISO_8859_1);
        out.write(new byte[] {5, (byte)command, 0, 3, (byte)name.length});
        out.write(name);
        out.write(new byte[] {(byte)(port >> 8), (byte)port});
        out.flush();
        return readReply(in, settings);
    }

    /**
     * Reads one SOCKS reply (BIND sends two: bound address, then the peer that connected).
     */
    static InetSocketAddress readReply(InputStream input, ProxySettings settings) throws IOException {
        // DataInputStream adds no buffering, so reading a reply consumes no bytes beyond it, and
        // the data that follows stays on the stream for the caller.
        DataInputStream in = new DataInputStream(input);
        if (settings.getProxyType() == ProxyType.SOCKS4) {
            // SOCKS4 reply: a version byte (skipped), a status where 90 means granted, the port,
            // and a 4-byte address, eight bytes in all.
            in.readUnsignedByte();
            int status = in.readUnsignedByte();
            int port = in.readUnsignedShort();
            byte[] addr = new byte[4];
            in.readFully(addr);
            if (status != 90)
                throw new IOException("SOCKS4 proxy refused the request (" + status + ")");
            return new InetSocketAddress(InetAddress.getByAddress(addr), port);
        }
        // SOCKS5 reply: version, status (0 is success), a reserved byte, the address type, then
        // the address and port.
        in.readUnsignedByte();
        int status = in.readUnsignedByte();
        in.readUnsignedByte();
        int type = in.readUnsignedByte();
        byte[] addr;
        // Type 1 is IPv4 (4 bytes) and type 4 is IPv6 (16 bytes). Any other type is read as a name
        // whose length comes in the next byte.
        if (type == 1)
            addr = new byte[4];
        else if (type == 4)
            addr = new byte[16];
        else
            addr = new byte[in.readUnsignedByte()];
        in.readFully(addr);
        int port = in.readUnsignedShort();
        if (status != 0)
            throw new IOException("SOCKS5 proxy refused the request (" + status + ")");
        if (type == 3)
            return InetSocketAddress.createUnresolved(new String(addr, StandardCharsets.ISO_8859_1), port);
        return new InetSocketAddress(InetAddress.getByAddress(addr), port);
    }

    private static void httpConnect(PlainStreamSocket sock, String host, int port,
            ProxySettings settings) throws IOException {
        // HTTP/1.0 CONNECT request. If a user name is set, credentials go as Basic authentication:
        // base64 of "user:password" in UTF-8, with an empty password when none is set. For
        // example, "a:b" becomes "YTpi".
        StringBuilder req = new StringBuilder("CONNECT " + host + ":" + port + " HTTP/1.0\r\n");
        if (settings.getProxyUserName() != null && settings.getProxyUserName().length() > 0) {
            String cred = settings.getProxyUserName() + ":"
                + (settings.getProxyPassword() != null ? settings.getProxyPassword() : "");
            req.append("Proxy-Authorization: Basic ")
                .append(Base64.getEncoder().encodeToString(cred.getBytes(StandardCharsets.UTF_8)))
                .append("\r\n");
        }
        // The blank line ends the request headers.
        req.append("\r\n");
        OutputStream out = sock.getOutputStream();
        out.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        // read the header byte by byte so that no data after it is consumed
        InputStream in = sock.getInputStream();
        StringBuilder status = null;
        StringBuilder line = new StringBuilder();
        int c;
        // Reads until the blank line that ends the response headers. The first line is kept as the
        // status line. A trailing CR stays in each line, but trim removes it.
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                if (status == null)
                    status = new StringBuilder(line);
                else if (line.toString().trim().isEmpty())
                    break;
                line.setLength(0);
            }
            else
                line.append((char)c);
        }
        // c < 0 means the stream ended before the blank line arrived.
        if (c < 0 || status == null)
            throw new IOException("HTTP proxy closed the connection");
        // A status such as "HTTP/1.0 200 Connection established" splits into version, code and
        // reason. Any 2xx code is accepted.
        String[] parts = status.toString().trim().split(" ", 3);
        if (parts.length < 2 || !parts[1].startsWith("2"))
            throw new IOException("HTTP proxy refused CONNECT: " + status.toString().trim());
    }
}
