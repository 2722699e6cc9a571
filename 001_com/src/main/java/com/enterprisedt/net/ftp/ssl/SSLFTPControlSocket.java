package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.FTPControlSocket;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.net.ftp.FTPReply;
import com.enterprisedt.net.ftp.internal.FTPDataSocket;
import com.enterprisedt.net.ftp.internal.FTPPassiveDataSocket;
import com.enterprisedt.net.ftp.pro.ProFTPActiveDataSocket;
import com.enterprisedt.net.puretls.SSLContext;
import com.enterprisedt.net.puretls.SSLException;
import com.enterprisedt.net.puretls.SSLSocket;
import com.enterprisedt.net.puretls.cert.CertificateVerifyException;
import com.enterprisedt.net.puretls.cert.X509Cert;
import com.enterprisedt.util.debug.Logger;
import com.enterprisedt.util.proxy.ProxyServerSocket;
import com.enterprisedt.util.proxy.ProxySettings;
import com.enterprisedt.util.proxy.ProxyType;
import com.enterprisedt.util.proxy.StreamSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * Extends FTPControlSocket to add support for SSL.
 * 
 */
public class SSLFTPControlSocket extends FTPControlSocket {
    private ProxySettings proxySettings;
    
    /**
     * Remembers whether the SSL handshake is done
     */
    private boolean handshakeDone = false;

    /**
     * Remembers whether SSL is being used
     */
    private boolean useSsl = false;

    /**
     * The SSL context
     */
    private SSLContext sslContext;
    
    /**
     * Flag controlling whether to send closure alert on shutdown 
     * (defaults to true)
     */
    private boolean sendSslClosure = true;

    /**
     * Flag controlling whether to wait for closure alert on shutdown 
     * (defaults to true)
     */
    private boolean waitOnClose = true;
    
    /**
     * Configuration flags
     */
    private int configFlags;
    
    /**
     * Used to record whether this socket is running in implicit FTPS mode
     * i.e. an SSL handshake was done on connection
     */
    private boolean implicitFtps = false;

    /**
     * A list of replies queued while awaiting SSL handshake completion.
     */
    private Vector queuedReplies = new Vector();

    /**
     * Port for implicit SSL control channel connections
     */
    public static final int IMPLICIT_FTPS_CONTROL_PORT = 990;
    
    private static Logger logger = Logger.getLogger("SSLFTPControlSocket");

    
    /**
     * Create a control socket on the given host/port. 
     * @param sock Connected bare socket
     * @param remoteAddr Remote address
     * @param controlPort Remote port number
     * @param timeout Socket timeout in ms
     * @param implicitFTPS true for implicit FTPS i.e. usually port 990
     * @throws FTPException
     */
    SSLFTPControlSocket(ProxySettings proxySettings, SSLContext sslContext, 
            StreamSocket sock, InetAddress remoteAddr, int controlPort, 
            int timeout, boolean implicitFTPS, int configFlags, 
            SSLFTPValidator sslftpValidator, String encoding, 
            FTPMessageListener messageListener) 
        throws IOException, FTPException {
        // call super class constructor
        super(remoteAddr, sock, timeout, encoding, messageListener);
        
        this.proxySettings = proxySettings;
        this.sslContext = sslContext;
        this.implicitFtps = implicitFTPS;
        this.configFlags = configFlags;

        // use or ignore controlled closure?
        this.sendSslClosure = (configFlags & SSLFTPClient.ConfigFlags.DISABLE_CONTROL_SSL_CLOSURE) == 0;
        // The flag disables the closure alert; the log prints the inverse of sendSslClosure so it
        // reads as the disable flag.
        logger.debug("DISABLE_CONTROL_SSL_CLOSURE=" + !sendSslClosure);

        // after sending the SSL closure alert, should we wait for the server
        // to respond?
        this.waitOnClose = (configFlags & SSLFTPClient.ConfigFlags.DISABLE_CONTROL_WAIT_ON_CLOSE) == 0;
        // The flag clear means logout and shutdownSSL wait for the server's closure reply after
        // sending the alert.
        logger.debug("DISABLE_CONTROL_WAIT_ON_CLOSE=" + !waitOnClose);            
        
        // allow basic contraints in non-CA certificates?
        boolean allow = (configFlags & SSLFTPClient.ConfigFlags.ALLOW_BASIC_CONSTRAINTS_IN_NON_CA) != 0;
        // This changes the policy of the shared sslContext, so it also applies to the data sockets
        // built from the same context below.
        sslContext.getPolicy().getCertVerifyPolicy().allowBasicConstraintsInNonCA(allow);
        logger.debug("ALLOW_BASIC_CONSTRAINTS_IN_NON_CA=" + allow);
        
        // should session IDs be shared?
        boolean disableSessionIds = (configFlags & SSLFTPClient.ConfigFlags.DISABLE_SESSION_RESUMPTION) != 0;
        // The flag forces a session lifetime of zero; when the bit is clear the context's existing
        // lifetime is left untouched, not reset.
        if (disableSessionIds)
            sslContext.getPolicy().setSessonLifetime(0);
       
        // In implicit mode the handshake already happened on connection, so both flags start true:
        // logout then sends the closure alert and data sockets are created as SSL.
        if (implicitFTPS) {
            useSsl = true;
            handshakeDone = true;
            logger.debug("SSL handshake completed on control channel");
        }
        
        // the SSL handshake is not done on connect
        sslContext.getPolicy().handshakeOnConnect(false);        
    }

    /**
     * Determine whether we are using a proxy
     * @return true if using proxy
     */
    protected boolean usingProxy() {
        // A null ProxySettings and NO_PROXY both count as no proxy.
        if(proxySettings!=null && !proxySettings.getProxyType().equals(ProxyType.NO_PROXY))
            return true;
        return false;        
    }


    /**
     * {@inheritDoc}
     */
    public boolean isSecureMode() {
        // Reports false until a control socket exists.
        if(controlSock!=null)
            return controlSock.isSecureMode();
        else
            return false; 
    }
    
    /**
     * Perform the SSL handshake on the control socket
     * @throws IOException
     */
    void doHandshake() throws IOException, SSLFTPException {
        // Assumes the control socket is a puretls SSLSocket; any other type fails with
        // ClassCastException.
        SSLSocket controlSock = (com.enterprisedt.net.puretls.SSLSocket)this.controlSock;
        
        try {
            logger.debug("Starting SSL handshake on control socket");
            controlSock.handshake();
            
            if (logger.isDebugEnabled()) {
                logger.debug("SSL handshake on control socket complete " +                 
                    "(version = " + controlSock.getVersionString() + ")");
            }
        }
        catch(SSLException e) {
            logger.debug ("Caught: " + e.getClass().getName());
            // pull out an inner Throwable, if there is one
            Throwable throwable = e;
            // Walk nested SSLExceptions through their inner throwables; the first
            // CertificateVerifyException found is rethrown with its certificates, and the walk
            // stops at the first throwable of any other type.
            while (throwable != null) {                
                if (throwable instanceof CertificateVerifyException) {
                    logger.debug("Rethrowing as SSLFTPCertificateException");
                    CertificateVerifyException cve = (CertificateVerifyException)throwable;
                    throw new SSLFTPCertificateException(cve.getMessage(), cve.getCertificates());
                }
                else if (throwable instanceof SSLException) {
                    SSLException sslEx = (SSLException) throwable;
                    throwable = sslEx.getInnerThrowable();
                    if (throwable != null)
                        logger.debug("Inner throwable = " + throwable.getClass().getName());
                }
                else { 
                    break;
                }                
            }

            logger.debug("Caught: " + e.getClass().getName());
            // With no certificate error in the chain, the original outer exception is rethrown
            // unchanged, not the inner one.
            throw e;
        }

        // create new command reader
        initStreams();            
        
        // Set only after a successful handshake and stream re-init; a failed handshake leaves it
        // false, so logout takes the plain close path.
        handshakeDone = true;
    }
    
    /**
     * Logout of the FTP server
     * @throws IOException
     */
    public void logout() throws IOException {
        // The closure alert exchange is only attempted once a handshake has completed; otherwise
        // the socket is closed as plain TCP.
        if(handshakeDone) {
            SSLSocket controlSock = (com.enterprisedt.net.puretls.SSLSocket)this.controlSock;
            
            // send shutdown alerts to server
            if (sendSslClosure) {            
                logger.debug("Sending SSL closure alert on control socket");
                controlSock.sendClose();

    			// see whether we want to wait for the server closure response 
    			if (waitOnClose) {                        
                    logger.debug("Waiting for SSL closure response on control socket");
    				// A failure while waiting for the server's closure is only logged, so logout
    				// still reaches hardClose.
    				try {
        				boolean ignoreEOF = false;
                    controlSock.waitForClose(ignoreEOF);
    				}
    				catch (IOException ex) {
                    logger.warn("Error while awaiting closure confirmation: " + ex.getMessage());
    				}
    			}
            }            
            
            logger.debug("Closing socket on control socket");
            controlSock.hardClose();
        }
        else {
            controlSock.close();
        }
    }    

    /**
     * Terminate the SSL connection with the server, leaving a plaintext
     * connection.
     * 
     * @throws IOException
     * @throws FTPException if the connection is not currently in SSL mode
     */
    public void shutdownSSL() throws IOException, FTPException {
        if(handshakeDone) {
            SSLSocket controlSock = (com.enterprisedt.net.puretls.SSLSocket)this.controlSock;
            // send shutdown alerts to server
            if (sendSslClosure) {           	        
                logger.debug("Sending SSL closure alert on control socket");
                controlSock.sendClose();
                    
    			// see whether we want to wait for the server closure response 
    			if (waitOnClose) {                        
                    logger.debug("Waiting for SSL closure response on control socket");
    				try {
        				boolean ignoreEOF = false;
                    controlSock.waitForClose(ignoreEOF);
    				}
    				catch (IOException ex) {
                    logger.error("Error while awaiting closure confirmation", ex);
    				}
    			}
            }
            else {            
                // Only reached when closure alerts are disabled; with alerts enabled the closure
                // exchange alone ends SSL and unsecure is never called.
                controlSock.unsecure();
            }
            
            // need to reset I/O streams on FTPControlSocket
            initStreams();
            
            // After this, a second shutdownSSL throws and logout uses plain close; useSsl is not
            // changed, so data sockets stay SSL until setUseSsl(false).
            handshakeDone = false;
        }
        else
            throw new FTPException("Cannot shut down SSL connection as it's not currently in SSL mode.");       
    }    

    /**
     * Returns the server's certificate chain on the control connection.
     *
     * @return the chain as SSLFTPCertificate objects, root first; empty before the handshake
     */
    Vector getServerCertificates() {
        Vector chain = ((SSLSocket)controlSock).getCertificateChain();
        Vector certificates = new Vector();
        for (int i = 0; i < chain.size(); i++)
            certificates.add(new SSLFTPCertificate((X509Cert)chain.elementAt(i)));
        return certificates;
    }

    /**
     * Returns the list of replies queued up whilst awaiting
     * handshake completion.
     * 
     * @return The queued replies as a Vector.
     */
    Vector getQueuedReplies() {
        // Returns the field itself, so callers add to and read the same list.
        return queuedReplies;
    }

    /**
     * Tell the server the port we are now listening on so that it can
     * connect to that port. This should be send after the port
     * is opened with a call to {@link #createDataSocketPORT}. Uses the EPRT command
     * for IPv6 addresses.
     *
     * @param inetAddress Address that the server should connect to
     * @param port Port that the server should connect to
     * @exception IOException if an IO error occurs
     * @exception FTPException if the EPRT command fails
     */
    protected void setDataPort(InetAddress inetAddress, int port)
        throws IOException, FTPException {

        if(!isIPV6(controlSock.getInetAddress())) {
            // tell server which port we are listening on
            super.setDataPort(inetAddress, port);
        }
        else {            
            String hostStr = inetAddress.getHostAddress();
            if (!isIPV6(inetAddress))
                hostStr = "::" + hostStr;
            // The forced IP replaces the address after the "::" prefixing, so it is sent exactly
            // as configured.
            if (forcedActiveIP != null) {
                logger.info("Forcing use of fixed IP for EPRT command");
                hostStr = forcedActiveIP;
            }
                        
            FTPReply reply = sendCommand("EPRT |2|" + hostStr + "|" + port + "|");
            // Any reply other than 200 fails the command.
            validateReply(reply, "200");
        }
    }

    /**
     * Create a data socket in passive mode. That is, create a socket
     * and tell the server to connect to it. Note that the IPv6-style
     * EPSV command will be used for IPv6 control sockets.
     *
     * @return the new socket
     * @throws IOException if an IO error occurs during the operation
     * @throws FTPException if the PASV command failed
     */
    protected FTPDataSocket createDataSocketPASV() 
        throws IOException, FTPException {

        // send EPSV for IPv6 control sockets to get connection parameters
        if(isIPV6(controlSock.getInetAddress())) {
            FTPReply reply = sendCommand("EPSV");
            validateReply(reply, "229");

            String replyStr = reply.getReplyText();
            String startPortStr = "(|||";
            String endIPStr = "|)";
            // Example: "Entering Extended Passive Mode (|||6446|)" gives port 6446; a reply
            // missing "(|||" or "|)" makes parsing throw an unchecked exception rather than
            // FTPException.
            int portIndex = replyStr.indexOf(startPortStr)+startPortStr.length();
            int endIndex = replyStr.indexOf(endIPStr);
            int port = Integer.parseInt(replyStr.substring(portIndex, endIndex).trim());

            // EPSV supplies only a port, so the host is the control connection's remote address.
            String ip = remoteAddr.getHostAddress();

            // Create new passive data socket and connect it to remote host
            logger.debug("Creating new passive socket at (" + ip + ":" + port +")");
            return newPassiveDataSocket(ip, port);
        }
        else {
            return super.createDataSocketPASV();
        }
    }

    /**
     * Create a new active socket object.
     *
     * @param port the port to listen on
     * @exception IOException if an IO error occurs
     */
    protected FTPDataSocket newActiveDataSocket(int port) 
        throws IOException {
    		
    		FTPDataSocket ftpDataSocket = null;
    		
    		// Active mode is refused for HTTP proxies before any socket is created.
    		if(this.proxySettings.getProxyType().equals(ProxyType.HTTP)) {
    			throw new IOException("Cannot use active mode with HTTP proxies");
    		}
    		
         // use appropriate FTPDataSocket
         InetAddress localHost = null;
        
    		ProxyServerSocket serverSocket = null;
	        
         // useSsl alone decides whether the listening socket is SSL; both kinds receive the proxy
         // settings.
         if(this.useSsl) {         
             serverSocket = new SSLProxyServerSocket(this.sslContext, proxySettings);
             ftpDataSocket = new SSLFTPActiveDataSocket((SSLProxyServerSocket)serverSocket, configFlags);
         }
         else {
        	 	serverSocket = new ProxyServerSocket(proxySettings);
        	 	ftpDataSocket = new ProFTPActiveDataSocket((com.enterprisedt.util.proxy.ProxyServerSocket)serverSocket);
         }
         
         // get the address to listen on
         if(proxySettings.getProxyType().equals(ProxyType.NO_PROXY)) {
            // With no proxy, listening on all interfaces uses an unbound Socket's local address,
            // which is the wildcard address; through a proxy, the remote server address is the
            // bind address instead.
            if (listenOnAllInterfaces)
         	{
            	Socket socket = new Socket();
            	localHost = socket.getLocalAddress();
         	}
            else
                localHost = controlSock.getLocalAddress();

            // The server socket is given the control connection's local address even when binding
            // to all interfaces.
            serverSocket.setLocalAddress(controlSock.getLocalAddress());
         }
         else
        	 localHost = remoteAddr;
         
         logger.debug("ListenOnAllInterfaces=" + listenOnAllInterfaces);
         logger.debug(useSsl ? "Creating SSLFTPActiveDataSocket" :  "Creating FTPActiveDataSocket");
    		 
         // set its read timeout same as control socket
         serverSocket.setSoTimeout(controlSock.getSoTimeout());

         // bind to the given port
         serverSocket.bind(port, localHost);
         // The read timeout is copied from the control socket before binding.
         return ftpDataSocket;
    }

    /**
     * Create a new passive socket object.
     *
     * @param remoteHost the host to connect to
     * @param port the port to connect to
     * @return the new socket
     * @exception IOException if an IO error occurs
     */
    protected FTPDataSocket newPassiveDataSocket(String remoteHost, int port) throws IOException {
        // use appropriate FTPDataSocket
        if(useSsl) {
            logger.debug("Creating SSLFTPPassiveDataSocket");
            // Only the SSL variant receives configFlags, the proxy settings and the SSL context;
            // the plain one gets just host, port and timeout.
            return new SSLFTPPassiveDataSocket(remoteHost, port, controlSock.getSoTimeout(), configFlags, proxySettings, sslContext);
        }
        else {
            logger.debug("Creating FTPPassiveDataSocket");
            return new FTPPassiveDataSocket(remoteHost, port, controlSock.getSoTimeout());
        }
    }

    /**
     * Whether to use SSL (true) or not (false)
     * 
     * @param newUseSsl either true or false
     */
    void setUseSsl(boolean newUseSsl) {
        // Affects only the type of data socket created later; the control channel's handshake
        // state is unchanged.
        useSsl = newUseSsl;
    }

    /**
     * Has SSL handshake completed (true) or not (false)
     * 
     * @return either true or false
     */
    boolean isHandshakeDone()
    {
        return handshakeDone;
    }
}
