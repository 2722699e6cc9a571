package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.internal.FTPPassiveDataSocket;
import com.enterprisedt.net.puretls.SSLContext;
import com.enterprisedt.net.puretls.SSLSocket;
import com.enterprisedt.util.debug.Logger;
import com.enterprisedt.util.proxy.ProxySettings;
import com.enterprisedt.util.proxy.StreamSocket;
import com.enterprisedt.util.proxy.StreamSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Subclass of FTPDataSocket that uses SSL sockets
 * and provides passive socket functionality.
 * 
 */
class SSLFTPPassiveDataSocket extends FTPPassiveDataSocket
{
    /**
     * Version id
     */
    private static String versionId =
        "@(#)$Id: SSLFTPPassiveDataSocket.java,v 1.22 2014/05/28 05:59:36 devuser Exp $";

    /**
     * Flag controlling whether to send closure alert on shutdown 
     * (defaults to true)
     */
    private boolean sendClosureAlert = true;
    
    /**
     * Flag controlling whether to wait for closure alert on shutdown
     * (defaults to true)
     */
    private boolean waitForClosureResponse = true;
    
    /**
     * Remembers whether the SSL handshake is done
     */
    private boolean handshakeDone = false;

    /**
     * Logger
     */
    private static Logger logger =
        Logger.getLogger("SSLFTPPassiveDataSocket");
    
    /**
     * Configuration flags
     */
    private int flags = 0;
    
    /**
     * ProxySettings will be used to create the underlying 
     * Socket.
     */
    private ProxySettings proxySettings;
    
    /**
     * The SSL context
     */
    private SSLContext sslContext;

    
    /**
     * Construct for given host and port and timeout and flags
     * 
     * @param host
     * @param port
     * @param timeout
     * @param flags 
     */
    public SSLFTPPassiveDataSocket(String host, int port, int timeout, int flags, ProxySettings proxySettings, SSLContext sslContext)    {
        super(host, port, timeout);
        this.flags = flags;
        
        // finish configuring controlled closure
        sendClosureAlert = (flags & 3) < 1;
        // Closure alerts are sent only when bits 1 and 2 are both clear, and the wait happens only
        // when bits 4 and 8 are both clear; e.g. flags 2 disables the alert and flags 8 disables
        // the wait.
        waitForClosureResponse = (flags & 0xc) < 1;
        
        this.proxySettings = proxySettings;
        this.sslContext = sslContext;
    }

        
    
    /**
     *  Connects the socket using an SSLSocket
     */
    public void connect() 
        throws IOException {
    		// The TCP connection goes through the proxy settings, and the handshake runs
    		// immediately, so connect returns only after SSL is established.
    		StreamSocket connectedSocket = StreamSocketFactory.getConnectedSocket(this.remoteHost, this.port, this.timeout, this.proxySettings);
        this.sock = new SSLSocket(this.sslContext, connectedSocket);
        performHandshake();
    }

    /**
     * Close down the socket cleanly - sends SSL closure alert
     * and waits for closure response
     */
    public void close() 
        throws IOException {
        
        // sock is nulled after hardClose, so repeated close calls do nothing; an IOException from
        // waitForClose propagates here, skipping hardClose and leaving sock set.
        if(sock != null) {
            SSLSocket sock = (com.enterprisedt.net.puretls.SSLSocket)this.sock;
            
            // send shutdown alerts to server 
            if (sendClosureAlert) {
                logger.debug("Sending SSL closure alert on passive data socket");
                sock.sendClose();
    
                // Now wait for the server to close its half of the SSL 
                // connection
                if (waitForClosureResponse) {
                    logger.debug("Waiting for SSL closure response on passive data socket");
                    // ignoreEOF = false
                    sock.waitForClose(false);
                }
            }
            
            logger.debug("Closing passive data socket");
            sock.hardClose();
            this.sock = null;
        }
    }
        
    /**
     * Handshake
     */
    public void performHandshake() 
        throws IOException {
        // Guard so the handshake runs once per instance; the flag is never reset, even by close.
        if(!handshakeDone) {
            logger.debug("Starting SSL handshake on passive data socket");
            ((com.enterprisedt.net.puretls.SSLSocket)sock).handshake();
            logger.debug("SSL handshake on passive data socket complete");
            handshakeDone = true;
        }
    }
    
    public InputStream getInputStream() throws IOException {
    	       	    	
        return sock.getInputStream();
    }
    
    public OutputStream getOutputStream() throws IOException {
    	return sock.getOutputStream();

    }
}
