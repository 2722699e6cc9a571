package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.internal.FTPDataSocket;
import com.enterprisedt.net.ftp.internal.FTPPassiveDataSocket;
import com.enterprisedt.net.ftp.pro.ProFTPActiveDataSocket;
import com.enterprisedt.util.debug.Logger;
import com.enterprisedt.util.proxy.ProxyServerSocket;
import com.enterprisedt.util.proxy.ProxySettings;
import com.enterprisedt.util.proxy.StreamSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.BindException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Random;

/**
 * The control connection: sends commands, reads and checks the replies (RFC 959), and opens
 * the data connections.
 */
public class FTPControlSocket {

    private static Logger log = Logger.getLogger("FTPControlSocket");

    private static final String EOL = "\r\n";

    /**
     * The connected control socket
     */
    protected StreamSocket controlSock;

    /**
     * Address of the server
     */
    protected InetAddress remoteAddr;

    /**
     * Address sent in PORT instead of the local one, when set
     */
    protected String forcedActiveIP;

    /**
     * Active mode listens on all interfaces rather than the control connection's local address
     */
    protected boolean listenOnAllInterfaces = false;

    ProxySettings proxySettings;

    int lowPort = 0;

    int highPort = 0;

    private final String encoding;

    private final FTPMessageListener messageListener;

    private BufferedReader reader;

    private Writer writer;

    /**
     * Takes over a connected socket and reads the server's greeting.
     *
     * @param remoteAddr address of the server
     * @param controlSock connected socket
     * @param timeout read timeout in ms
     * @param encoding character set of the control connection
     * @param messageListener hears commands and replies, or null
     * @throws IOException if reading fails
     * @throws FTPException if the server refuses the connection
     */
    public FTPControlSocket(InetAddress remoteAddr, StreamSocket controlSock, int timeout,
            String encoding, FTPMessageListener messageListener) throws IOException, FTPException {
        this.remoteAddr = remoteAddr;
        this.controlSock = controlSock;
        this.encoding = encoding;
        this.messageListener = messageListener;
        controlSock.setSoTimeout(timeout);
        initStreams();
        FTPReply greeting = readReply();
        try {
            validateReply(greeting, "220");
        } catch (FTPException e) {
            controlSock.close();
            throw e;
        }
    }

    /**
     * (Re)creates the reader and writer on the socket's current streams.
     */
    protected void initStreams() throws IOException {
        reader = new BufferedReader(new InputStreamReader(controlSock.getInputStream(), encoding));
        writer = new OutputStreamWriter(controlSock.getOutputStream(), encoding);
    }

    /**
     * @return true if the control connection is secured
     */
    public boolean isSecureMode() {
        return controlSock.isSecureMode();
    }

    void setTimeout(int timeout) throws IOException {
        controlSock.setSoTimeout(timeout);
    }

    /**
     * Closes the control connection.
     */
    public void logout() throws IOException {
        controlSock.close();
    }

    /**
     * Sends a command and reads the reply.
     *
     * @param command the command, without line end
     * @return the reply
     */
    public FTPReply sendCommand(String command) throws IOException {
        String shown = command.startsWith("PASS ") ? "PASS ********" : command;
        log.debug("---> " + shown);
        if (messageListener != null)
            messageListener.logCommand(shown);
        writer.write(command + EOL);
        writer.flush();
        return readReply();
    }

    /**
     * Reads one reply, all lines of a multi-line one ("123-" up to "123 ").
     */
    public FTPReply readReply() throws IOException {
        String line = readLine();
        while (line.length() < 3 || !Character.isDigit(line.charAt(0)))
            line = readLine();
        String code = line.substring(0, 3);
        String text = line.length() > 4 ? line.substring(4) : "";
        StringBuilder raw = new StringBuilder(line);
        if (line.length() > 3 && line.charAt(3) == '-') {
            do {
                line = readLine();
                raw.append('\n').append(line);
            } while (!(line.startsWith(code) && (line.length() == 3 || line.charAt(3) == ' ')));
        }
        log.debug(raw.toString());
        if (messageListener != null)
            messageListener.logReply(raw.toString());
        return new FTPReply(code, text, raw.toString());
    }

    private String readLine() throws IOException {
        String line = reader.readLine();
        if (line == null)
            throw new IOException("Control connection closed by the server");
        return line;
    }

    /**
     * Checks the reply code against the one expected.
     *
     * @return the reply
     * @throws FTPException with the reply code if it differs
     */
    public FTPReply validateReply(FTPReply reply, String expectedReplyCode) throws FTPException {
        return validateReply(reply, new String[] {expectedReplyCode});
    }

    /**
     * Checks the reply code against those expected. An expected code shorter than three digits
     * matches every code it begins ("2" matches all 2xx replies).
     *
     * @return the reply
     * @throws FTPException with the reply code if none matches
     */
    public FTPReply validateReply(FTPReply reply, String[] expectedReplyCodes) throws FTPException {
        for (String expected : expectedReplyCodes) {
            if (reply.getReplyCode().startsWith(expected))
                return reply;
        }
        throw new FTPException(reply);
    }

    /**
     * Opens a data socket in the given mode (its connection is made later by connect()).
     */
    FTPDataSocket createDataSocket(FTPConnectMode connectMode) throws IOException, FTPException {
        if (connectMode == FTPConnectMode.ACTIVE)
            return createDataSocketActive();
        return createDataSocketPASV();
    }

    /**
     * Listens on a port of the active port range (any free port when none is set) and announces
     * it with PORT.
     */
    protected FTPDataSocket createDataSocketActive() throws IOException, FTPException {
        int count = highPort > lowPort ? highPort - lowPort + 1 : 1;
        int start = count > 1 ? new Random().nextInt(count) : 0;
        for (int i = 0; ; i++) {
            int port = lowPort > 0 ? lowPort + (start + i) % count : 0;
            FTPDataSocket socket;
            try {
                socket = newActiveDataSocket(port);
            } catch (BindException e) {
                if (i + 1 < count)
                    continue;
                throw e;
            }
            try {
                setDataPort(socket.getLocalAddress(), socket.getLocalPort());
            } catch (IOException | FTPException e) {
                socket.close();
                throw e;
            }
            return socket;
        }
    }

    /**
     * Announces the address and port that the server must connect to (PORT).
     */
    protected void setDataPort(InetAddress inetAddress, int port) throws IOException, FTPException {
        String host = forcedActiveIP != null ? forcedActiveIP : inetAddress.getHostAddress();
        String cmd = "PORT " + host.replace('.', ',') + "," + (port >> 8) + "," + (port & 0xff);
        if (forcedActiveIP == null && isIPV6(inetAddress))
            cmd = "EPRT |2|" + host + "|" + port + "|";
        validateReply(sendCommand(cmd), "200");
    }

    /**
     * Sends PASV and makes a data socket for the address in the reply, e.g.
     * "227 Entering Passive Mode (127,0,0,1,4,1)" gives 127.0.0.1:1025.
     */
    protected FTPDataSocket createDataSocketPASV() throws IOException, FTPException {
        FTPReply reply = validateReply(sendCommand("PASV"), "227");
        String text = reply.getReplyText();
        int start = text.indexOf('(');
        int end = text.indexOf(')', start + 1);
        if (start < 0 || end < 0)
            throw new FTPException("Malformed PASV reply: " + text);
        String[] parts = text.substring(start + 1, end).split(",");
        if (parts.length != 6)
            throw new FTPException("Malformed PASV reply: " + text);
        String ip = parts[0].trim() + "." + parts[1].trim() + "." + parts[2].trim() + "." + parts[3].trim();
        int port = (Integer.parseInt(parts[4].trim()) << 8) + Integer.parseInt(parts[5].trim());
        log.debug("Creating new passive socket at (" + ip + ":" + port + ")");
        return newPassiveDataSocket(ip, port);
    }

    /**
     * Makes the listening socket for an active-mode transfer.
     */
    protected FTPDataSocket newActiveDataSocket(int port) throws IOException {
        ProxyServerSocket serverSocket = new ProxyServerSocket(proxySettings);
        InetAddress localHost;
        if (usingProxy())
            localHost = remoteAddr;
        else {
            localHost = listenOnAllInterfaces ? new Socket().getLocalAddress() : controlSock.getLocalAddress();
            serverSocket.setLocalAddress(controlSock.getLocalAddress());
        }
        serverSocket.setSoTimeout(controlSock.getSoTimeout());
        serverSocket.bind(port, localHost);
        return new ProFTPActiveDataSocket(serverSocket);
    }

    /**
     * Makes the data socket for a passive-mode transfer.
     */
    protected FTPDataSocket newPassiveDataSocket(String remoteHost, int port) throws IOException {
        FTPPassiveDataSocket socket = new FTPPassiveDataSocket(remoteHost, port, controlSock.getSoTimeout());
        socket.proxySettings = proxySettings;
        return socket;
    }

    /**
     * @return true if connections go through a proxy
     */
    protected boolean usingProxy() {
        return proxySettings != null && !proxySettings.getProxyType().equals(com.enterprisedt.util.proxy.ProxyType.NO_PROXY);
    }

    /**
     * @return true for an IPv6 address
     */
    protected boolean isIPV6(InetAddress address) {
        return address instanceof Inet6Address;
    }
}
