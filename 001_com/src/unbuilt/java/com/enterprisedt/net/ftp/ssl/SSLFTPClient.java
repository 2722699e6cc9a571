package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPReply;
import com.enterprisedt.net.ftp.RecursiveOperations;
import com.enterprisedt.net.ftp.pro.ProFTPClient;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.puretls.SSLContext;
import com.enterprisedt.net.puretls.SSLDebug;
import com.enterprisedt.net.puretls.SSLException;
import com.enterprisedt.net.puretls.SSLHandshake;
import com.enterprisedt.net.puretls.SSLPeerCertVerifier;
import com.enterprisedt.net.puretls.SSLPrematureCloseException;
import com.enterprisedt.net.puretls.SSLSocket;
import com.enterprisedt.net.puretls.cert.CertificateVerifyException;
import com.enterprisedt.net.puretls.cert.X509Cert;
import com.enterprisedt.util.debug.Logger;
import com.enterprisedt.util.proxy.StreamSocket;
import com.enterprisedt.util.proxy.StreamSocketFactory;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * <p>
 * This class provides access to an SSL-secured FTP server. You should generally
 * read and understand 
 * <a href="http://tools.ietf.org/rfc/rfc4217.txt">RFC 4217</a>,
 * which specifies much of how the API is intended
 * to be used.</p>
 * 
 * <p>
 * By default the client makes an explicit FTPS connection. When an explicit
 * FTP connection is made, the client can be secured by issuing the AUTH
 * command.</p>
 * 
 * <p>
 * To make an implicit FTPS connection, for which SSL negotiation occurs before
 * control-channel communication begins, set the configuration-flag 
 * {@link ConfigFlags#IMPLICIT_FTPS} when 
 * {@link SSLFTPClient#setConfigFlags(int) setting configuration flags} 
 * <u>before</u>
 * connecting.</p>
 */
public class SSLFTPClient 
   extends ProFTPClient 
   implements ProFTPClientInterface 
{
    /**
     * Holds the TLS policy, the certificate verifier and the root certificates. Every setter below
     * configures this one context, so settings made before connect() apply to the control socket
     * built there.
     */
    private SSLContext sslContext;
    private SSLFTPCertificateStore certificateStore;
    private int configFlags = 0;
    private boolean implicitFtps = false;
    /**
     * Static, so one logger is shared by all instances and reached from inner classes through
     * getLogger().
     */
    private static Logger logger = Logger.getLogger( "SSLFTPClient" );
    private SSLFTPValidator validator;
    private RecursiveOperations recursiveOperations = new RecursiveOperations();
    private boolean autoReconnect = true;
    /**
     * Remembered by auth(String) so that reconnect() can repeat the same AUTH mechanism.
     */
    private String securityMechanism = AUTH_TLS;

    static {
        logger.info( "edtFTPj - PRO version" );
    }
    
    public static final String AUTH_TLS = "TLS";
    public static final String AUTH_TLS_C = "TLS-C";
    public static final String AUTH_SSL = "SSL";
    public static final char PROT_CLEAR = 'C';
    public static final char PROT_PRIVATE = 'P';

    /**
     * Defines all of the flags used to configure the FTPS client.
     */
    public static class ConfigFlags 
    {
        /**
         * Disables closing of FTPS control-connection SSL sessions after 
         * receiving (or sending) the {@code close-notify} alert. Disable 
         * this if you experience problems with FTPS servers that don't 
         * properly support SSL (many older servers).
         * <p>
         * Disabling this will mean that SSL closure is not wholey compliant
         * with <a href="http://www.ietf.org/rfc/rfc4346.txt">RFC 4346</a>, and
         * may cause client and/or server to hang in some situations.
         */ 
        public static final int DISABLE_CONTROL_SSL_CLOSURE = 1;
        
        /**
         * Disables closing of FTPS data-connection SSL sessions after 
         * receiving (or sending) the {@code close-notify} alert. Disable 
         * this if you experience problems with FTPS servers that don't 
         * properly support SSL (many older servers).
         * <p>
         * Disabling this will mean that SSL closure is not wholey compliant
         * with <a href="http://www.ietf.org/rfc/rfc4346.txt">RFC 4346</a>, and
         * may cause client and/or server to hang in some situations.
         */ 
        public static final int DISABLE_DATA_SSL_CLOSURE = 2;
        
        /**
         * Disables any attempt to gracefully close an SSL session upon closing
         * a connection. Note this affects both control and data connections.
         * <p>
         * Disabling this will mean that SSL closure is not wholey compliant
         * with <a href="http://www.ietf.org/rfc/rfc4346.txt">RFC 4346</a>, and
         * may cause client and/or server to hang in some situations.
         */ 
        public static final int DISABLE_SSL_CLOSURE 
            = DISABLE_CONTROL_SSL_CLOSURE | DISABLE_DATA_SSL_CLOSURE;
        
        /** 
         * After receiving (or sending) the {@code close-notify} alert, the
         * client will wait for the server to close the FTPS control-connection
         * SSL session. If this wait is disabled a {@code close-notify} message
         * will be sent, but the input stream will not be read. Disable 
         * this if you experience problems with FTPS servers that don't 
         * properly support SSL (many older servers).
         * <p>
         * Disabling this will mean that client and/or server to hang
         * in some situations and cause poor use of resources.
         */ 
        public static final int DISABLE_CONTROL_WAIT_ON_CLOSE = 4;
        
        /** 
         * After receiving (or sending) the {@code close-notify} alert, the
         * client will wait for the server to close the FTPS data-connection
         * SSL session. If this wait is disabled a {@code close-notify} message
         * will be sent, but the input stream will not be read. Disable 
         * this if you experience problems with FTPS servers that don't 
         * properly support SSL (many older servers).
         * <p>
         * Disabling this will mean that client and/or server to hang
         * in some situations and cause poor use of resources.
         */ 
        public static final int DISABLE_DATA_WAIT_ON_CLOSE = 8;
        
        /** 
         * Disables waiting for the server to close the SSL session after 
         * the {@code close-notify} alert, on both control and data 
         * connections.
         * <p>
         * Disabling this will mean that client and/or server to hang
         * in some situations and cause poor use of resources.
         */ 
        public static final int DISABLE_WAIT_ON_CLOSE
            = DISABLE_CONTROL_WAIT_ON_CLOSE | DISABLE_DATA_WAIT_ON_CLOSE;
        
        /**
         * Ensures that future data-channels begin in a clear (non-SSL) state. 
         * Using this is not recommended, but it is useful if you start 
         * encountering problems after a period of successful transfers.
         */         
        public static final int START_WITH_CLEAR_DATA_CHANNELS = 16;
        
        /**
         * Causes the connection to be established immediately with SSL
         * negotiation--FTPS with an implicit security mechanism. If this flag
         * is not specified (default), then the "AUTH" command is used to 
         * upgrade the existing FTP connection to an SSL-secured connection
         * (FTPS with an explicit security mechanism).
         */
        public static final int IMPLICIT_FTPS = 32;

        /**
         * Accept certificates that fail basic-constraints validation in 
         * trusted certificates that do not indicate a certificate authority.
         */
        public static final int ALLOW_BASIC_CONSTRAINTS_IN_NON_CA = 64;

        /**
         * Disable TLS session resumption, forcing a full TLS negotiation.
         */
        public static final int DISABLE_SESSION_RESUMPTION = 128;

    }
    
    /**
     * The supported SSL versions.
     */
    public static class SSLVersion 
    {
        /**
         * These are the TLS wire version numbers, major byte times 256 plus minor byte. For
         * example, 768 is 0x0300 (3.0) and 771 is 0x0303, which is TLS 1.2.
         */
        public static final int SSL_V3_0 = 768;
        public static final int TLS_V1_0 = 769;
        public static final int TLS_V1_1 = 770;
        public static final int TLS_V1_2 = 771;
        
        /**
         * Gets the SSL version for a string. For example:
         * <ul>
         * <li>"ssl3" will return {@code SSL_V3_0}.</li>
         * <li>"tls1" or "tls10" will return {@code TLS_V1_0}.</li>
         * <li>"tls11" will return {@code TLS_V1_1}.</li>
         * <li>"tls12" will return {@code TLS_V1_2}.</li>
         * </ul>
         * <p>The passed in version is case-insensitive. If the string doesn't 
         * map to a supported version, then {@code TLS_V1_2} will be returned.
         */
        public static int getVersionFromString(String version)
        {
            // A null argument throws NullPointerException here. Any unrecognised text, including a
            // typo, falls through to TLS 1.2 rather than failing.
            if ( version.equalsIgnoreCase("ssl3") )
            {
                return SSLFTPClient.SSLVersion.SSL_V3_0;
            }
            else if ( version.equalsIgnoreCase( "tls1" ) 
                || version.equalsIgnoreCase( "tls10") )
            {
                return SSLFTPClient.SSLVersion.TLS_V1_0;
            }
            else if ( version.equalsIgnoreCase( "tls11") )
            {
                return SSLFTPClient.SSLVersion.TLS_V1_1;
            }
            else if ( version.equalsIgnoreCase( "tls12") )
            {
                return SSLFTPClient.SSLVersion.TLS_V1_2;
            }
            else {
                return SSLFTPClient.SSLVersion.TLS_V1_2;
            }
        }
        
        /**
         * Converts an SSL version to a string.
         */
        public static String toString(int version)
        {
            return SSLHandshake.getVersionString(version);
        }
    }
    
    /**
     * Creates the SSL client with the standard validator and a new
     * certificate store.
     * 
     * @throws FTPException
     */
    public SSLFTPClient() 
        throws FTPException
    {
        // The no-argument constructor leaves the host unset, so setRemoteHost() must be called
        // before connect().
        super();
        sslContext = new SSLContext();
        // A port of -1 means "not chosen". connect() replaces it with 21 or 990, depending on
        // whether implicit FTPS is in force at that moment.
        setRemotePort( -1 );
        setCustomValidator( new SSLFTPStandardValidator() );
        setCertificateStore( new SSLFTPCertificateStore() );
    }

    /**
     * Constructor that picks the control port automatically and defaults
     * to a 1-minute timeout.
     * 
     * @param remoteHost
     * @param configFlags
     * @throws UnknownHostException
     */
    public SSLFTPClient(String remoteHost, int configFlags) 
        throws UnknownHostException
    {
        // Passing -1 defers port selection to connect(). 60000 ms is the one-minute default
        // timeout.
        this(remoteHost, -1, 
            60000, configFlags);
    }
    
    /**
     * Constructor that defaults to a 1-minute timeout.
     * 
     * @param remoteHost
     * @param controlPort
     * @param configFlags
     * @throws UnknownHostException
     */
    public SSLFTPClient(String remoteHost, int controlPort, int configFlags) 
        throws UnknownHostException
    {
        this( remoteHost, controlPort, 
            60000, configFlags);
    }
    
    /**
     * Constructor that takes the host name of the server to which to connect
     * and the initial timeout value to use.
     * 
     * @param remoteHost        The hostname of the remote server
     * @param controlPort       The control port to use.
     * @param timeoutMillis      The timeout value in milliseconds. A timeout 
     * of zero is interpreted as an infinite timeout.
     * @param configFlags
     * @throws UnknownHostException If the hostname is invalid/cannot be reolved
     */
    public SSLFTPClient(String remoteHost, int controlPort, int timeoutMillis,
        int configFlags) 
        throws UnknownHostException
    {
        this(InetAddress.getByName(remoteHost), controlPort, timeoutMillis, configFlags);
    } 
    
    /**
     * Constructor that picks the control port automatically and defaults
     * to a 1-minute timeout.
     * 
     * @param remoteAddr
     * @param configFlags
     */
    public SSLFTPClient(InetAddress remoteAddr, int configFlags) 
    {
        this(remoteAddr, -1, 
            60000, configFlags);
    }
    
    /**
     * Constructor that defaults to a 1-minute timeout.
     * 
     * @param remoteAddr
     * @param controlPort
     * @param configFlags
     */
    public SSLFTPClient(InetAddress remoteAddr, int controlPort, int configFlags) 
    {
        this( remoteAddr, controlPort, 
            60000, configFlags);
    }
    
    /**
     * Constructor that takes the address of the server to which to connect
     * and the initial timeout value to use.
     * 
     * @param remoteAddr       The address of the remote server
     * @param controlPort       The control port to use.
     * @param timeoutMillis      The timeout value in milliseconds. A timeout 
     * of zero is interpreted as an infinite timeout.
     * @param configFlags
     */
    public SSLFTPClient(InetAddress remoteAddr, int controlPort, int timeoutMillis,
        int configFlags) 
    {
        // The validator is installed before the certificate store, and the flags are applied last.
        // setConfigFlags() and the other setters require an unconnected client, which always holds
        // for a new object.
        sslContext = new SSLContext();
        try {
            setCustomValidator( new SSLFTPStandardValidator() );
            setCertificateStore( new SSLFTPCertificateStore() );
            setRemotePort( controlPort );
            setRemoteAddr( remoteAddr );
            setTimeout( timeoutMillis );
            setConfigFlags( configFlags );
        }
        catch (IOException e) {
            // Checked setup failures are rethrown unchecked, so constructors need no throws
            // clause. Only the message is kept, not the original exception.
            String message = e.getMessage();
            logger.error( message );
            throw new RuntimeException( message );
        }
        catch (FTPException e) {
            String message = e.getMessage();
            logger.error( message );
            throw new RuntimeException( message );
        }
    }
    
    /**
     * Sets the certificate store to use for validation.
     */
    private void setCertificateStore(SSLFTPCertificateStore store) 
    {
        certificateStore = store;
        // The context gets the store's current roots now. The listener pushes the roots again
        // whenever the store reports a change, so certificates imported later via
        // loadRootCertificates() reach the context without a further call.
        sslContext.setRootCertificates( certificateStore.b() );
        certificateStore.a(
            new SSLFTPCertificateStore.a() {
                @Override
                public void a(SSLFTPCertificateStore store) {
                    // Goes through the static accessor because this runs inside the anonymous
                    // listener, not the client itself.
                    getSSLContext( SSLFTPClient.this )
                        .setRootCertificates( store.b() );
                }
            }
        );
    }
    
    /**
     * Sets the configuration flags. Must be invoked prior to connecting.
     * 
     * @param configFlags
     * @throws FTPException
     */
    public void setConfigFlags(int configFlags) 
        throws FTPException
    {
        // Flags can only change while disconnected, because connect() reads them when it builds
        // the control socket.
        checkConnection( false );
        this.configFlags = configFlags;
        // This flag can only switch implicit mode on. Passing flags without IMPLICIT_FTPS does not
        // switch it off; only setImplicitFTPS(false) does.
        if ( (configFlags & ConfigFlags.IMPLICIT_FTPS) != 0 ) {
            implicitFtps = true;
        }
    }
    
    /**
     * Gets the configuration flags currently in effect.
     * 
     * @return int
     */
    public int getConfigFlags() 
    {
        return configFlags;
    }
    
    /**
     * Gets whether the control-channel is secured by Transport-Layer Security.
     * 
     * @return boolean
     */
    public boolean isControlSecure() 
    {
        // Reports false before any connection exists.
        return control != null ? control.isSecureMode() : false;
    }
    
    /**
     * Connect to the FTP server on the default port.
     * 
     * @throws IOException
     * @throws FTPException
     * @throws SSLFTPCertificateException
     */
    public void connect() 
        throws IOException, FTPException, SSLFTPCertificateException
    {
        // Refuses to run on a client that is already connected.
        checkConnection( false );
                
        if ( remoteHost == null ) {
            throw new FTPException(
                "No host-name has been set.  Please use setRemoteHost()");
        }
        
        // Default ports: 21 for explicit FTPS (plain connect, then AUTH), 990 for implicit FTPS
        // (TLS from the first byte).
        if ( getRemotePort() < 0 ) {
            // If no port is set, use either 21 or 990 depending on 
            // whether implicit FTPS is being used.
            int readPort = 
                    !implicitFtps ? 21 : 990;
            this.setRemotePort( readPort );
        }
        
        // With implicit FTPS the TLS handshake happens as the socket is created. With explicit
        // FTPS it is deferred until auth() upgrades the channel.
        sslContext.getPolicy().handshakeOnConnect( implicitFtps );
        
        // Don't wait for the server to close the SSL session on close.
        sslContext.getPolicy().waitOnClose( false );
        
        logger.debug( "Created " + ( implicitFtps?"implicit":"explicit" ) 
            + " FTPS client.");
        logger.debug("Max SSL/TLS version: " 
            + SSLVersion.toString( getMaxSSLVersion() ) );
        logger.debug( "Connecting to " + getRemoteHost() + ":"
            + getRemotePort());

        StreamSocket socket = 
            StreamSocketFactory.getConnectedSocket(
            getRemoteHost(), controlPort, timeout, proxySettings);

        try {
            // The TLS layer wraps the already connected, possibly proxied, stream socket. No
            // handshake occurs here unless handshakeOnConnect was set.
            SSLSocket sslSocket = new SSLSocket( sslContext, socket );

            initialize(new SSLFTPControlSocket(proxySettings, 
                sslContext, sslSocket, socket.getInetAddress(),
                getRemotePort(), getTimeout(), implicitFtps, 
                configFlags, validator, controlEncoding, 
                messageListener));
        }
        catch (SSLException e) {
            
            // search for an inner certificate exception
            logger.debug("Caught: " + e.getClass().getName() ); 
            // Walks the chain of nested causes, because a certificate rejection arrives wrapped in
            // one or more SSLExceptions. Only SSLException exposes an inner throwable, so the walk
            // stops at the first other type.
            Throwable t = e;
            while ( t != null ) {
                if ( t instanceof CertificateVerifyException ) {
                    // rethrow as certificate exception
                    logger.debug("Rethrowing as SSLFTPCertificateException");
                    CertificateVerifyException ex = 
                        ((CertificateVerifyException)t);
                    // The rejected chain travels with the new exception; getServerCertificate()
                    // relies on this to return the server's certificate.
                    throw new SSLFTPCertificateException(
                        ex.getMessage(), ex.getCertificates()
                    );
                }
                if ( t instanceof SSLException ) {
                    t = ((SSLException)t).getInnerThrowable();
                    if ( t != null ) {
                        logger.debug("Inner throwable = " + t.getClass().getName() ); 
                    }
                }
                else {
                    // not an SSLException so will not get any inner causes
                    break; 
                }
            }
            logger.debug("Caught: " + e.getClass().getName() ); 
            // Any SSL failure without a certificate cause propagates unchanged.
            throw e;
        }
    }
    
    /**
     * Reconnects using the current object properties, then restores the
     * working directory.
     */
    protected void reconnect( String cwd ) 
        throws IOException, FTPException
    {
        try {
            // The old connection may already be broken, so errors while dropping it are ignored
            // and do not prevent the new attempt.
            quitImmediately();
        }
        catch (Exception ex) {
            // suppress any error
        }
        logger.info("Reconnecting");
        connect();
        // Order matters. Implicit connections are secured by connect() itself, while explicit ones
        // must repeat AUTH before login() so the credentials travel encrypted. After login, the
        // transfer type and working directory are restored.
        if ( !implicitFtps ) {
            auth( securityMechanism );
        }
        login( user, password );
        setType( transferType );  
        chdir(cwd); 
    }

    /**
     * A server closing TLS without a close-notify alert is reported as end of stream (-1) rather
     * than an exception, as many servers do this.
     */
    protected int readChar(LineNumberReader in) throws IOException {
        try {
            return in.read();
        }
        catch (SSLPrematureCloseException ex) {
            // A premature close by the server is treated as end of stream.
            return -1;
        }
    }
    
    /**
     * Same rule as readChar: a premature TLS close yields null, meaning end of input.
     */
    protected String readLine(LineNumberReader in) throws IOException {
        try {
            return in.readLine();
        }
        catch (SSLPrematureCloseException ex) {
            // A premature close by the server is treated as end of stream.
            return null;
        }
    }

    /**
     * Returns at most toRead bytes into buf from offset 0. A premature TLS close on the data
     * channel reads as -1, so a transfer ends normally instead of failing.
     */
    public int readChunk( BufferedInputStream in, byte[] buf, int toRead )
        throws IOException
    {
        try {
            return in.read( buf, 0, toRead );
        }
        catch (SSLPrematureCloseException ex) {
            // A premature close by the server is treated as end of stream,
            // so return -1.
            return -1;
        }
    }

    /**
     * @return  the server's certificate chain (if any)
     */
    public Vector getCertificateChain()
    {
        // This requires a live SSL control socket. If control is null this throws
        // NullPointerException.
        return ((SSLFTPControlSocket)control).d();
    }
    
    /**
     * @return  the setting for the flag that signifies whether we are
     *          required to validate the server throught a CA certificate
     *          chain. 
     */
    public boolean getValidateServer()
    {
        // The policy stores the opposite sense ("accept unverifiable"), so the value is negated.
        return !sslContext.getPolicy().acceptUnverifiableCertificatesP();
    }
    
    /**
     * If set to false, the host certificate will not be checked against known 
     * cert providers, and will be accepted regardless
     * 
     * @param validate     false if we wish to bypass validation
     */
    public void setValidateServer(boolean validate) 
        throws FTPException
    {
        checkConnection( false );
        logger.debug("Turned server validation " + (validate?"on":"off"));
        // Validation on means unverifiable certificates are refused, so the policy flag takes the
        // inverse.
        sslContext.getPolicy().acceptUnverifiableCertificates( !validate );
    }
    
    /**
     * Assigns a custom server certificate validator, which is called to
     * validate server certificates.
     * 
     * @param newValidator  a custom validator that is called to
     *                      validate server certificates 
     */
    public void setCustomValidator( SSLFTPValidator newValidator )
        throws FTPException
    {
        checkConnection( false );
        // A null validator throws NullPointerException here, before anything is replaced.
        logger.debug("Setting custom validator to " 
            + newValidator.getClass().getName());

        validator = newValidator;
        // Only the standard validator is handed the certificate store; custom validators must
        // manage their own trust data.
        if ( validator instanceof SSLFTPStandardValidator ) {
            ((SSLFTPStandardValidator)validator).a( certificateStore );
        }
        
        // use an anonymous inner class 
        SSLPeerCertVerifier verifier = new SSLPeerCertVerifier() {
            private final SSLFTPClient client = SSLFTPClient.this;
            /**
             * Verify the peer certificate chain to check the
             * identity of the current server host.
             * 
             * @param certChain     The peer's X.509 certificate chain
             *                      to be passed to the validator
             * @param pathVerified  true if PureTLS has validated the chain
             *                      based on the trusted anchors set for
             *                      the client object
             * 
             * @return true if the validator accepts the certificate
             */
            public boolean acceptPeerCertificate(
                Vector certChain, boolean pathVerified)
            {
                try {
                    // Each TLS handshake calls this with the peer chain, converted from X509Cert
                    // to SSLFTPCertificate. The remote host name is also passed so the validator
                    // can check identity.
                    return getValidator( client ).validateServerCertificate(
                        pathVerified, 
                        SSLFTPClient.toCertificates( SSLFTPClient.this, certChain ),
                        SSLFTPClient.this.getRemoteHost()
                    );
                } catch (SSLFTPException e) {
                    // A conversion or validation error is logged and treated as rejection: the
                    // method then returns false, which fails the handshake.
                    logger.error( "Error while verifying server certificate", e);
                }
                return false;
            }
        };

        // Replaces any verifier set earlier, so only the latest validator is consulted.
        sslContext.setVerifier(verifier);
    }

    /**
     * Converts a vector of {@link X509Cert} instances to 
     * instances of {@link SSLFTPCertificate}.
     * @param certificates
     * @return Vector
     */
    private Vector toCertificates(Vector certificates)
        throws SSLFTPCertificateException
    {
        Vector vecResult = new Vector();
        // Keeps the chain order of the input. Every element must be an X509Cert, or the cast
        // throws ClassCastException.
        for (int i=0; i<certificates.size(); i++ ) {
            X509Cert cert = (X509Cert)certificates.elementAt( i );
            vecResult.add( new SSLFTPCertificate( cert ) );
        }
        return vecResult;
    }
    
    /**
     * @return an array of all enabled cipher suites
     */
    public SSLFTPCipherSuite[] getEnabledCipherSuites()
    {
        // Converts each enabled suite code to its SSLFTPCipherSuite, keeping the policy's order.
        short[] desiredSuites = sslContext.getPolicy().getCipherSuites();
        SSLFTPCipherSuite[] results = new SSLFTPCipherSuite[desiredSuites.length];
        for (int i=0; i<desiredSuites.length; i++) {
            results[i] = SSLFTPCipherSuite.getCipherSuite( desiredSuites[i] );
        }
        return results;
    }
    
    /**
     * Remove ALL cipher suites from the list sent to an SSL server for
     * session negotiation
     */
    public void disableAllCipherSuites() 
        throws FTPException
    {
        checkConnection( false );
        
        logger.debug("Disabled all cipher-suites");
        // Leaves an empty suite list. Until suites are enabled again, the client offers nothing to
        // negotiate.
        sslContext.getPolicy().setCipherSuites( new short[0] );
    }
        
    /**
     * Enable a specific cipher
     * 
     * @param cipherSuite   the cipher-suite to enable                      
     */
    public void enableCipherSuite( SSLFTPCipherSuite cipherSuite ) 
        throws FTPException
    {
        checkConnection( false );
        
        // check we aren't already enabled
        short[] desiredSuites = sslContext.getPolicy().getCipherSuites();
        // Enabling a suite that is already present does nothing, so repeated calls never create
        // duplicate codes.
        for (int i=0; i<desiredSuites.length; i++) {
            if ( desiredSuites[i] == cipherSuite.getCode() ) {
                return;
            }
        }
        
        // add to the existing array
        short tmp[] = new short[desiredSuites.length+1];
        for (int i=0; i<desiredSuites.length; i++) {
            tmp[i] = desiredSuites[i];
        }
        // The new suite is appended last, so the existing order of preference is kept.
        tmp[desiredSuites.length] = cipherSuite.getCode();
        sslContext.getPolicy().setCipherSuites( tmp );
        try {
            logger.debug("Enabled cipher-suite " + cipherSuite.getName() );
        }
        catch (SSLException e) {
            // getName() can throw SSLException for an unknown suite. Here that only affects
            // logging; the code is already enabled.
            SSLDebug.debug( 16, 
               "No such algorithm" + cipherSuite );    
        }
    }
    
    /**
     * Enable a set of cipher-suites for session negotiations.
     * Suites already enabled are not enabled.
     * 
     * @param cipherSuites  the set of suites you wish to enable
     * 
     */
    public void enableCipherSuites( SSLFTPCipherSuite[] cipherSuites )
        throws FTPException
    {
        checkConnection( false );
        
        // skip the ones already enabled and build list for result
        short[] desiredSuites = sslContext.getPolicy().getCipherSuites();
        List vecResult = new ArrayList();
        for (int i=0; i<cipherSuites.length; i++) {
            boolean found = false;
            for (int j=0; j<desiredSuites.length; j++) {
                // Suites already in the policy are skipped and only logged. The rest are collected
                // for appending.
                if ( desiredSuites[j] == cipherSuites[i].getCode() ) {
                    found = true;
                    try {
                        logger.debug(
                            cipherSuites[i].getName() + " already enabled" );
                    }
                    catch (SSLException e) {
                        SSLDebug.debug( 16, 
                           "No such algorithm" + cipherSuites[i] );    
                    }
                    break;
                }
            }
            if ( !found ) {
                vecResult.add( cipherSuites[i] );
            }
        }
        // The policy is rewritten only when something new was found. For example, 3 enabled suites
        // plus 2 new ones give an array of 5, with the new two at indexes 3 and 4.
        if (vecResult.size() > 0) {
            short[] enabledCiphers = new short[desiredSuites.length+vecResult.size()];
            for (int i=0; i<desiredSuites.length; i++)
            {
                enabledCiphers[i] = desiredSuites[i];
            }
            for (int i=0; i<vecResult.size(); i++) {
                SSLFTPCipherSuite toEnable = ( SSLFTPCipherSuite ) vecResult.get( i );
                enabledCiphers[desiredSuites.length+i] = toEnable.getCode();
                try {
                    logger.debug("Enabling " + toEnable.getName() );
                }
                catch (SSLException e) {
                    SSLDebug.debug( 16, 
                       "No such algorithm" + toEnable );    
                }
            }
            sslContext.getPolicy().setCipherSuites( enabledCiphers );
        }
    }
    
    /**
     * @param disable if true, disable SSL v3, leaving only TLS
     */
    public void disableSSL3(boolean disable)
    {
        // Unlike most setters here, this one does not check the connection state.
        sslContext.getPolicy().disableSSL3(disable);
    }
    
    /**
     * @return true if SSL v3 has been disabled and we're using only TLS
     * 
     */
    public boolean isSSL3Disabled() {
        return sslContext.getPolicy().isSSL3Disabled();
    }

    /**
     * Specify the maximum version of SSL to use (integer supplied as some 
     * constant in {@code SSLVersion}).
     * 
     * @param maxVersion            Maximum SSL version
     * 
     */    
    public void setMaxSSLVersion(int maxVersion) throws SSLFTPException
    {
        // Only the four constants in SSLVersion are accepted. For example, 772 is rejected with
        // SSLFTPException before the policy is touched.
        if ( maxVersion != SSLVersion.SSL_V3_0
            && maxVersion != SSLVersion.TLS_V1_0
            && maxVersion != SSLVersion.TLS_V1_1
            && maxVersion != SSLVersion.TLS_V1_2 )
        {
            throw new SSLFTPException("Invalid SSL version supplied");
        }
        sslContext.getPolicy().setMaxSSLVersion(maxVersion);
    }
    
    /**
     * Get the maximum SSL/TLS version allowed. See {@link SSLVersion}
     * for possible values.
     * 
     * @return int 
     */
    public int getMaxSSLVersion() 
    {
        return sslContext.getPolicy().getMaxSSLVersion();
    }
    
    /**
     * Load a key file in the standard PEM format ("key.pem"
     * for example).
     *
     * @param inputStream   the PEM private key file input stream
     * @param passphrase    the PEM passphrase (must match the password
     *                      used to encrypt the PEM private key file).
     * @exception IOException
     * @throws FTPException if a connection to the server exists
     * @throws FileNotFoundException if the key-stream is null or can not be loaded
     */
    public void loadClientKeyFile( InputStream inputStream, String passphrase )
        throws FileNotFoundException, IOException, FTPException
    {
        checkConnection( false );
        
        // Loads the PEM key through the context, so a client key must be loaded before connecting
        // to be offered in the handshake.
        sslContext.loadEAYKeyFile( inputStream, passphrase );
        logger.debug("Loaded client key from input-stream.");
    }
    
    /**
     * Load a key file in the standard PEM format ("key.pem"
     * for example).
     *
     * @param keyfile       the PEM private key file
     * @param passphrase    the PEM passphrase (must match the password
     *                      used to encrypt the PEM private key file).
     * @exception IOException
     * @throws FTPException if a connection to the server exists
     * @throws FileNotFoundException if the key-file is null or can not be loaded
     */
    public void loadClientKeyFile( String keyfile, String passphrase )
        throws FileNotFoundException, IOException, FTPException
    {
        checkConnection( false );
        
        sslContext.loadEAYKeyFile( keyfile, passphrase );
        logger.debug("Loaded client key file " + keyfile);
    }
    
    /**
     * Load a key file in the standard PEM format ("key.pem"
     * for example).
     *
     * @param inputStream   the PEM private key file input stream
     * @param passphrase    the PEM passphrase (must match the password
     *                      used to encrypt the PEM private key file).
     * @exception IOException
     * @throws FTPException if a connection to the server exists
     * @throws FileNotFoundException if the client-certificate stream is null or can not be loaded
     */
    public void loadClientCertificate( InputStream inputStream, String passphrase )
        throws FileNotFoundException, IOException, FTPException
    {
        checkConnection( false );
        
        sslContext.loadEAYKeyFile( inputStream, passphrase );
        logger.debug("Loaded client key from input-stream.");
    }

    /**
     * Load a key file in the standard PEM format ("key.pem"
     * for example).
     *
     * @param path   the PEM private key file
     * @param passphrase    the PEM passphrase (must match the password
     *                      used to encrypt the PEM private key file).
     * @exception IOException
     * @throws FTPException if a connection to the server exists
     * @throws FileNotFoundException if the client-certificate file is null or can not be loaded
     */
    public void loadClientCertificate( String path, String passphrase )
        throws FileNotFoundException, IOException, FTPException
    {
        checkConnection( false );
        
        sslContext.loadEAYKeyFile( path, passphrase );
        logger.debug("Loaded client key file " + path );
    }
    
    /**
     * Uses the specified certificate, together with the corresponding
     * private key, for client identification.
     * @param cert                  A client-identifying certificate
     * @param key                   The corresponding private key
     */
    public void setClientCertificate(
        Certificate cert, 
        PrivateKey key )
        throws SSLFTPCertificateException
    {
        // A single certificate is treated as a chain of length one.
        setClientCertificate( new Certificate[] { cert }, key );
    }
    
    /**
     * Uses the specified certificate chain, together with the corresponding
     * private key, for client identification.
     * <p>
     * Certificates should be in ordered-chain format such that, if the first 
     * certificate is signed by the second certificate, and so on until the last.
     * @param certChain             A client-identifying certificate chain
     * @param key                   The corresponding private key
     */
    public void setClientCertificate(
        Certificate[] certChain, 
        PrivateKey key )
        throws SSLFTPCertificateException
    {
        try {
            // The null checks are inside the try block, so a null argument reaches the caller as
            // SSLFTPCertificateException carrying only the message.
            if ( certChain == null ) {
                throw new NullPointerException(
                    "Certificate argument is null"  
                );
            }
            if ( key == null ) {
                throw new NullPointerException(
                    "Private key argument is null"  
                );
            }
            // The chain and key are sent as given, so the chain must already be ordered from the
            // client certificate upward.
            sslContext.setClientCertPrivKey( certChain, key );
        }
        catch (Exception e) {
            throw new SSLFTPCertificateException(e.getMessage());
        }
    }    

   /**
     * Load root certificates in PEM format from an InputStream.
     * Concatenaion of certificates should be used if more than one 
     * certificate is desired.
     * Example header:
     *
     * <pre>
     * -----BEGIN CERTIFICATE-----
     * </pre>
     * Example footer:
     * <pre>
     * -----END CERTIFICATE-----
     * </pre>
     * @param inputStream  the input stream from which to load the
     *                     PEM certificates
     * @exception IOException
     * @throws FTPException if a connection to the server exists
     * @throws FileNotFoundException if the input-stream is null or can not be loaded
    */
    public void loadRootCertificates( InputStream inputStream )
        throws FileNotFoundException, IOException, FTPException
    {
        checkConnection( false );
        // Importing into the store fires the store's change listener, which refreshes the
        // context's root certificates.
        certificateStore.importPEMFile( inputStream );
        logger.debug("Loaded root certificates from InputStream" );
    }
    
    /**
     * Load root certificates in PEM format from a file.
     * Concatenaion of certificates should be used if more than one 
     * certificate is desired.
     * Example header:
     *
     * <pre>
     * -----BEGIN CERTIFICATE-----
     * </pre>
     * Example footer:
     * <pre>
     * -----END CERTIFICATE-----
     * </pre>
     * @param certFile      the PEM certificate file containing a 
     *                      list of trusted certificates
     * @exception IOException
     * @throws FTPException if a connection to the server exists
     * @throws FileNotFoundException if the root-certificate file is null or can not be loaded
    */
    public void loadRootCertificates( String certFile )
        throws IOException, FTPException
    {
        checkConnection( false );
        certificateStore.importPEMFile( certFile );
        logger.debug("Loaded root certificates from " + certFile );
    }
    
    /**
     * Gets the certificate store containing the root certificates used for
     * service authentication.
     */
    public SSLFTPCertificateStore getRootCertificateStore() 
    {
        return certificateStore;
    }
    
    /**
     * Sets the certificate store containing the root certificates used for
     * service authentication.
     */
     public void setRootCertificateStore(SSLFTPCertificateStore store) 
    {
        // Swapping stores re-registers the listener on the new store and pushes its roots into the
        // context at once.
        setCertificateStore( store );
    }
      
    /**
     * Sends the "AUTH" command to negotiate an SSL-secured control channel
     * with the FTPS server. Valid mechanisms are:
     * 
     * <ol>
     * <li>TLS</li>
     * <li>TLS-C</li>
     * <li>SSL</li>
     * </ol>
     * 
     * If the server fails the AUTH command with the specified security 
     * mechanism, then "SSL" will be tried, or "TLS" if "SSL" was specified.
     * <p>
     * Note: servers compliant with <a href="http://www.ietf.org/rfc/rfc4217.txt">RFC 4217</a> 
     * will not accept "SSL" as an argument to the "AUTH" command.
     * 
     * @throws FTPException if the server does not support FTPS or some 
     * other error occurs
     * @throws IOException if a network problem occurs
     * @throws SSLFTPCertificateException if the server's certificate failed validation
     */
    public void auth(String securityMechanism)
        throws IOException, FTPException 
    {
        // AUTH requires an existing plain control connection.
        checkConnection(true);
        // Saved before the checks below, for use by reconnect().
        this.securityMechanism = securityMechanism;
        
        try {
            if ( implicitFtps ) {
                throw new SSLFTPException(
                    "The AUTH command cannot be used with implicit FTPS.");
            }
            
            if ( !securityMechanism.equals(AUTH_TLS) 
                && !securityMechanism.equals(AUTH_TLS_C) 
                && !securityMechanism.equals(AUTH_SSL) ) 
            {
                throw new FTPException(
                    "Only " + AUTH_TLS + ", " + AUTH_TLS_C + ", and " + 
                    AUTH_SSL + " are valid arguments for the AUTH command.");
            }
        
            // Accepted success codes follow RFC 4217 (234), RFC 2228 (334), and 200 from some
            // older servers.
            lastReply = control.sendCommand("AUTH " + securityMechanism);
                
            // Any of 234, 334 or 200 is accepted as success.
            String[] expectedReplies = new String[] { "234", "334", "200" };
            
            try {
                lastValidReply = control.validateReply(lastReply, expectedReplies);
            } catch (FTPException e) {
                
                // Try other security mechanism if first fails.
                String nextMechanism = AUTH_SSL;
                
                // Exactly one fallback is tried: TLS or TLS-C falls back to SSL, and SSL falls
                // back to TLS. If the second reply also fails, its FTPException propagates.
                if ( securityMechanism.equals(AUTH_SSL) ) {
                    nextMechanism = AUTH_TLS;
                }
                
                logger.debug("AUTH " + securityMechanism + " failed. Trying " + 
                    nextMechanism + " (" + e.getMessage() + ")");
                
                // Control socket hasn't changed. Now try one of the other
                // mechanisms.
                lastReply = control.sendCommand("AUTH " + nextMechanism);
                lastValidReply = control.validateReply(lastReply, expectedReplies);
            
            }
            
            SSLFTPControlSocket sslSocket = ((SSLFTPControlSocket) control);
            // The control channel switches to TLS only after the server accepted AUTH. A
            // certificate rejection surfaces here.
            sslSocket.c();
            
            // Secure the data channels unless clear data channels
            // were requested.
            if ((configFlags & ConfigFlags.START_WITH_CLEAR_DATA_CHANNELS) == 0) {
                // RFC 4217 requires PBSZ before PROT, and PBSZ must be 0 for TLS.
                pbsz(0);
                prot(PROT_PRIVATE);
            }
            
        } catch (SSLFTPCertificateException e) {
            // Disconnect.
            try {
                logger.debug("Forcing disconnect");
                // After a certificate rejection the half-secured connection is dropped so it
                // cannot be used in the clear. The rejection is still thrown to the caller.
                quitImmediately();
            }
            // This may error, just disconnect and throw the verify exception.
            catch (Throwable et) {
                logger.debug("Expected error during disconnect: " + et.getMessage());
            }
            
            // Continue throwing the verify exception.
            throw e;
        }

    }
    
    /**
     * Sends the "CCC" command to the server and reverts back to an unsecured control
     * channel.
     * 
     * @throws IOException
     * @throws FTPException
     */
    public void ccc() throws FTPException, IOException {
        checkConnection( true );
        
        SSLFTPControlSocket socket = ((SSLFTPControlSocket) control);
        
        // CCC only makes sense on a control channel that is currently secured.
        if (!socket.e()) {
            throw new FTPException(
                "Must issue \"AUTH\" command before issuing \"CCC\" command.");
        }
        
        if (implicitFtps) {
            logger.warn("\"CCC\" should only be used with explicit FTPS.");
        }

        lastReply = control.sendCommand("CCC");
        String[] expectedReplies = new String[] {"200"};
        lastValidReply = control.validateReply(lastReply, expectedReplies);
        
        // TLS on the control channel is removed only after the server confirmed with 200. If
        // validation fails, the socket stays secure.
        socket.shutdownSSL();
    }
    
    /**
     * Sends the "PBSZ 0" command and sets the data-channel protection level.
     * This can be used with implicit FTPS only.
     * 
     * @param prot      If "C" is supplied, data channels will be transferred in 
     *                  the clear (not secure). If "P" is supplied, the channels
     *                  will be encrypted. All other arguments are invalid.
     * @throws FTPException if the server does not support FTPS or some 
     * other error occurs
     * @throws IOException if a network problem occurs
     */
    public void auth(char prot) throws IOException, FTPException {
        checkConnection(true);
        
        // The explicit form auth(String) does AUTH itself. This form only sets data protection on
        // a channel that was secured at connect.
        if (!implicitFtps) {
            throw new SSLFTPException("This version of auth() can be used with implicit FTPS only.");
        }

        pbsz(0);
        prot(prot);
    }
    
    /**
     * Sends the "PROT" command to the server and defines whether or not data
     * channels are secured.
     * 
     * @param prot      If {@code C} is supplied, data channels will be transferred in 
     *                  the clear (not secure). If {@code P} is supplied, the channels
     *                  will be encrypted. All other arguments are invalid.
     * @throws IOException
     * @throws FTPException
     */
    public void prot(char prot) throws IOException, FTPException {
        checkConnection(true);
        
        SSLFTPControlSocket socket = ((SSLFTPControlSocket) control);
        
        if (!socket.e()) {
            throw new FTPException(
                "Must issue \"AUTH\" command or use implicit SSL before issuing \"PROT\" command.");
        }
        
        // Only 'C' (clear) and 'P' (private) are legal. Anything else throws FTPException before a
        // command is sent.
        switch (prot) {
            case PROT_CLEAR:
            case PROT_PRIVATE:
                lastReply = control.sendCommand("PROT " + prot);
                String[] expectedReplies = new String[] {"200"};
                lastValidReply = control.validateReply(lastReply, expectedReplies);
                // Data-channel protection is recorded only after the server accepted PROT. It
                // governs whether later data connections use TLS.
                socket.c(prot == PROT_PRIVATE);
                break;
            default:
                throw new FTPException(
                    "Only 'C' and 'P' are valid arguments for the PROT command.");
        }
    }
    
    /**
     * Sends the "PBSZ" command with the single allowed argument--zero.
     * 
     * @param bufferSize        Must be set to zero
     * @throws IOException
     * @throws FTPException
     */
    public void pbsz(int bufferSize) throws IOException, FTPException  {
        checkConnection(true);
        SSLFTPControlSocket socket = ((SSLFTPControlSocket) control);
        
        if (!socket.e()) {
            throw new FTPException(
                "Must issue \"AUTH\" command or use implicit SSL before issuing \"PBSZ\" command.");
        }
        
        // Any nonzero size throws FTPException without contacting the server. 235 is accepted as
        // well as 200.
        if (bufferSize == 0) {
            lastReply = control.sendCommand("PBSZ " + bufferSize);
            String[] expectedReplies = new String[] {"200", "235"};
            lastValidReply = control.validateReply(lastReply, expectedReplies);
        } else {
            throw new FTPException(
                "The buffer-size defined by the PBSZ command must be 0.");
        }
    }
    
    /**
     * Gets the certificate for an FTPS server on standard port 21 using
     * explicit FTPS.
     * 
     * @param host              The host address
     * @return                  The server's certificate or {@code null} if no certificate received
     * @throws IOException
     * @throws FTPException
     * @see #getServerCertificate(String, int)
     */
    public static SSLFTPCertificate getServerCertificate(
        String host) throws FTPException, IOException {
        return getServerCertificate(host, 21);
    }
    
    /**
     * Gets the certificate for an FTPS server on the given port using
     * explicit FTPS.
     * 
     * @param host              The host address
     * @param port              The control port
     * @return                  The server's certificate or {@code null} if no certificate received
     * @throws IOException
     * @throws FTPException
     * @see #getServerCertificate(String, int, boolean)
     */
    public static SSLFTPCertificate getServerCertificate(
        String host, int port) throws FTPException, IOException {
        return getServerCertificate(host, port, false);
    }
    
    /**
     * Connects with server validation turned on and authenticates using TLS.
     * If validation of the server's certificate fails, the certificate is
     * returned; otherwise null is returned.
     * 
     * @param host              The host address
     * @param port              The control port
     * @param isImplicit        true to use implicit FTPS
     * @return                  The server's certificate or {@code null} if no certificate received
     * @throws IOException
     * @throws FTPException
     * @see #getServerCertificate(String)
     * @see #getServerCertificate(String, int)
     */
    public static SSLFTPCertificate getServerCertificate(
        String host, int port, boolean isImplicit) throws FTPException, IOException {
        
        SSLFTPClient ftps = new SSLFTPClient();
        
        try {
            ftps.setRemoteHost(host);
            ftps.setRemotePort(port);
            // Validation is forced on so that an untrusted certificate raises
            // SSLFTPCertificateException, which carries the chain.
            ftps.setValidateServer(true);
            ftps.setImplicitFTPS(isImplicit);
            ftps.connect();

            // If validation fails, the thrown exception contains the 
            // server's certificate.
            ftps.auth(AUTH_TLS);
            // Reaching this point means the certificate validated, so null is returned instead of
            // a certificate.
            ftps.quit();
            return null;
        }
        catch (SSLFTPCertificateException e) {
            // Certificate validation threw the exception, so return the 
            // server's certificate.
            Vector certs = e.getCertificates();
            // Returns the last element of the chain, and null when the chain is missing or empty.
            return certs != null ? 
                certs.size() > 0
                    ? (SSLFTPCertificate) certs.lastElement() 
                    : null
                : null;
        }
        finally {
            try {
                // Always runs, even after quit() or a failed connect, so errors here are ignored.
                ftps.quitImmediately();
            } catch (Throwable e) { }
        }
    }
    
    /**
     * Does not actually authenticate with the server, but connects and
     * determines whether the FTP server supports TLS or SSL. If it doesn't 
     * support either, null will be returned. TLS is tried before SSL.
     * <p>
     * Implicit FTPS is neither assumed nor tested for. If a connection can be
     * established with the server on the given port (reguardless of it being 
     * secured or not), it will be determined if the server supports TLS or SSL.
     * 
     * @param remoteHost        Remote server address
     * @return                  Either {@link SSLFTPClient#AUTH_TLS} 
     * or {@link SSLFTPClient#AUTH_SSL}. If neither are supported, null is returned.
     * @throws IOException
     * @throws FTPException
     * @see #getServerSecurityMechanism(String, int)
     */
    public static String getServerSecurityMechanism(
        String remoteHost) throws FTPException, IOException {
      return getServerSecurityMechanism(remoteHost, 21);
    }
 
    /**
     * Does not actually authenticate with the server, but connects and
     * determines whether the FTP server supports TLS or SSL. If it doesn't 
     * support either, null will be returned. TLS is tried before SSL.
     * <p>
     * Implicit FTPS is neither assumed nor tested for. If a connection can
     * be established with the server on the given port 
     * (reguardless of it being secured or not), it will be determined if the 
     * server supports TLS or SSL.
     * 
     * @param remoteHost        Remote server address
     * @param port
     * @return                  Either {@link SSLFTPClient#AUTH_TLS} 
     * or {@link SSLFTPClient#AUTH_SSL}. If neither are supported, null is returned.
     * @throws IOException
     * @throws FTPException
     * @see #getServerSecurityMechanism(String)
     */
    public static String getServerSecurityMechanism(
      String remoteHost, int port) throws FTPException, IOException {      
      
        // Connect. This does not login or authenticate unless an SSL handshake
        // is required immediately upon connection (implicit). It will allow
        // connections if there is no SSL layer to the connection.
        SSLFTPClient client = new SSLFTPClient();
        client.setRemoteHost(remoteHost);
        client.setRemotePort(port);
        
        client.connect();
        
        // Send the AUTH command and accept the first mechanism the
        // server replies to with a success code.
        String[] mechsToTry = new String[] { AUTH_TLS, AUTH_SSL };
        
        for (int i = 0; i < mechsToTry.length; i++) {         
            // Replies are checked by hand rather than validated, so a refusal simply moves on to
            // the next mechanism. TLS is tried first.
            FTPReply reply = client.control.sendCommand( "AUTH " + mechsToTry[i] );
            
            if (reply.getReplyCode().equals("234") 
                || reply.getReplyCode().equals("334") 
                || reply.getReplyCode().equals("200") 
            ) {
                // The channel is never actually upgraded; the client logs out as soon as one
                // mechanism is accepted.
                client.control.logout();
                return mechsToTry[i];
            }
        }
        
        client.control.logout();
        return null;
    }
    
    /**
     * Gets whether the client uses implicit FTPS.
     * @return boolean corresponds to whether client handshakes
     * on connect and has no option to use explicit FTPS
     */
    public boolean isImplicitFTPS() {
        return implicitFtps;
    }

    /**
     * Defines whether the client uses implicit FTPS.
     * @param useImplicitFTPS boolean
     */
    public void setImplicitFTPS( boolean useImplicitFTPS )
    {
        // Takes effect at the next connect(), which chooses the default port and handshake mode
        // from it. No connection-state check is made.
        this.implicitFtps = useImplicitFTPS;
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer("[");
        buf.append("FTPS").append(",");
        buf.append(remoteHost).append(",");
        buf.append(controlPort).append(",");
        // Uses the controlPort field directly, which may still be -1 before connect() resolves it.
        buf.append(getId()).append("]");
        return buf.toString();
    }
    
    /**
     * Convenience function that gets the SSL context.
     * @param client
     */
    static SSLContext getSSLContext( SSLFTPClient client ) 
    {
        // Package-level accessors like this one let inner classes and other package classes reach
        // private state.
        return client.sslContext;
    }
    
    /**
     * Convenience function to convert certificates.
     * @param certificates
     * @throws SSLFTPCertificateException
     */
    static Vector toCertificates( SSLFTPClient client, Vector certificates )
        throws SSLFTPCertificateException
    {
        return client.toCertificates( certificates );
    }
    
    /**
     * Convenience function to get the validator.
     * @param client
     */
    static SSLFTPValidator getValidator( SSLFTPClient client ) 
    {
        return client.validator;
    }

    /**
     * Convenience function to get the logger.
     */
    static Logger getLogger()
    {
        return logger;
    }
    
}
