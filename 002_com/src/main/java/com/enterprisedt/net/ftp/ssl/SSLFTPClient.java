package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPReply;
import com.enterprisedt.net.ftp.RecursiveOperations;
import com.enterprisedt.net.ftp.pro.ProFTPClient;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.puretls.SSLContext;
import com.enterprisedt.net.puretls.SSLDebug;
import com.enterprisedt.net.puretls.SSLException;
import com.enterprisedt.net.puretls.SSLPeerCertVerifier;
import com.enterprisedt.net.puretls.SSLPrematureCloseException;
import com.enterprisedt.net.puretls.SSLSocket;
import com.enterprisedt.net.puretls.cert.CertificateVerifyException;
import com.enterprisedt.net.puretls.cert.X509Cert;
import com.enterprisedt.util.debug.Logger;
import com.enterprisedt.util.proxy.StreamSocket;
import com.enterprisedt.util.proxy.StreamSocketFactory;

import java.io.BufferedInputStream;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * <p>FTP client supporting explicit and implicit FTPS.</p>
 */
public class SSLFTPClient extends ProFTPClient implements ProFTPClientInterface {

    /**
     * Used by the PROT command to set secure data connection
     */
    public final static char PROT_PRIVATE              = 'P';
    /**
     * Used by the PROT command to set clear data connection
     */
    public final static char PROT_CLEAR                = 'C';

    /**
     * Used by the AUTH command to specify TLS encryption
     */
    public final static String AUTH_TLS                = "TLS";

    /**
     * Used by the AUTH command to specify TLS encryption
     */
    public final static String AUTH_TLS_C                = "TLS-C";

    /**
     * Used by the AUTH command to specify legacy SSL encryption
     */
    public final static String AUTH_SSL                = "SSL";

    /**
     * Config. options for FTPS
     * @see #setConfigFlags(int)
     */
    static public class ConfigFlags {
        /** Disables the SSL closure on the control-connection. */
        public static final int DISABLE_CONTROL_SSL_CLOSURE = 0x0001;
        /** Disables the SSL closure on the data-connection. */
        public static final int DISABLE_DATA_SSL_CLOSURE = 0x0002;
        /** Disables the SSL closure over the data- and control-connections. */
        public static final int DISABLE_SSL_CLOSURE = 0x0003;
        /**
         * Bits 0x0004 and 0x0008 are separate control and data flags; DISABLE_WAIT_ON_CLOSE
         * (0x000C) is the two together. In the same way DISABLE_SSL_CLOSURE is 0x0001 | 0x0002 =
         * 0x0003, so the combined flags can be ORed with or tested against the single ones.
         */
        public static final int DISABLE_CONTROL_WAIT_ON_CLOSE = 0x0004;
        public static final int DISABLE_DATA_WAIT_ON_CLOSE= 0x0008;
        public static final int DISABLE_WAIT_ON_CLOSE= 0x000C;
        /** Skips the PBSZ and PROT commands after AUTH, so data-channels
         * start in the clear. */
        public static final int START_WITH_CLEAR_DATA_CHANNELS = 0x0010;
        /** Selects implicit FTPS. */
        public static final int IMPLICIT_FTPS = 0x0020;
        /** Allows 'basic constraints' in non-CA certificates. */
        public static final int ALLOW_BASIC_CONSTRAINTS_IN_NON_CA = 0x0040;
        /** Disables session resumption */
        public static final int DISABLE_SESSION_RESUMPTION = 0x0080;
    }



    /**
     * Port value meaning that no port has been set.
     */
    private static final int noPort = -1;

    /**
     * SSL context for creating connections
     */
    private SSLContext sslContext;

    private SSLFTPCertificateStore certificateStore;

    /* Config flags for FTPS */
    private int configFlags = 0;

    /* Whether we must connect to an implicit FTPS server */
    private boolean implicitFTPS = false;

    /** Logger */
    private static Logger log = Logger.getLogger("SSLFTPClient");

    private SSLFTPValidator customValidator;

    private RecursiveOperations recursiveOperations = new RecursiveOperations();

    private boolean validateServer = true;

    private String authType = AUTH_TLS;

    static {
        log.info("edtFTPj - PRO version");
    }

    /**
     * Class constructor.
     */
    public SSLFTPClient() throws FTPException {
        super();

        // Create our SSl context
        sslContext = new SSLContext();

        // and other defaults
        setRemotePort(noPort);
        // Order matters: the validator is set before the store exists, so the standard validator
        // gets a null store here. Unlike the other constructor, this one does not set up the link
        // between them.
        setCustomValidator(new SSLFTPStandardValidator());
        installCertificateStore(new SSLFTPCertificateStore());
    }

    /**
     * Constructor which specifies the remote host and the configuration flags
     * @param  remoteHost                  name of remote host
     * @param  configFlags                 bitmap of configuration flags
     *
     * @exception UnknownHostException    if host cannot be resolved
     */
    public SSLFTPClient(String remoteHost, int configFlags)
        throws UnknownHostException {

        this(remoteHost, noPort /* remote port */, 0 /* timeout */, configFlags);

    }

    /**
     * Constructor which specifies the remote host and port, plus the
     * configuration flags
     * @param  remoteHost       name of remote host
     * @param  remotePort       remote port
     * @param  configFlags      bitmap of configuration flags
     *
     * @exception UnknownHostException    if host cannot be resolved
     */
    public SSLFTPClient(String remoteHost, int remotePort, int configFlags)
        throws UnknownHostException {

        this(remoteHost, remotePort, 0 /* timeout */, configFlags);
    }

    /**
     * Constructor which specifies the remote host and port, plus an
     * idle timeout and the configuration flags.
     * @param remoteHost       name of remote host
     * @param remotePort       remote port
     * @param timeout          Timeout in milliseconds; if the connection is
     *                         idle for this length of time, it will be
     *                         broken. Set this to 0 to use the default value.
     * @param configFlags      bitmap of configuration flags
     */
    public SSLFTPClient(String remoteHost, int remotePort, int timeout, int configFlags)
        throws UnknownHostException {

        this(InetAddress.getByName(remoteHost), remotePort, timeout, configFlags);
    }


    /**
     * Constructor which specifies the remote address and the configuration flags.
     * @param  remoteAddr                  address of remote host
     * @param  configFlags                 bitmap of configuration flags
     */
    public SSLFTPClient(InetAddress remoteAddr, int configFlags) {
        this(remoteAddr, noPort, 0, configFlags);
    }

    /**
     * Constructor which specifies the remote address and port, plus the
     * configuration flags
     * @param  remoteAddr       address of remote host
     * @param  remotePort       remote port
     * @param  configFlags      bitmap of configuration flags
     */
    public SSLFTPClient(InetAddress remoteAddr, int remotePort, int configFlags) {
        this(remoteAddr, remotePort, 0, configFlags);
    }


    /**
     * Constructor which specifies the remote address and port, plus an
     * idle timeout and the configuration flags.
     * @param remoteAddr       address of remote host
     * @param remotePort       remote port
     * @param timeout          Timeout in milliseconds; if the connection is
     *                         idle for this length of time, it will be
     *                         broken. Set this to 0 to use the default value.
     * @param configFlags      bitmap of configuration flags
     */
    public SSLFTPClient(InetAddress remoteAddr, int remotePort, int timeout,
                        int configFlags) {

        // Create our SSl context
        sslContext = new SSLContext();

        // setConfigFlags and the other setters declare checked exceptions. A constructor cannot
        // report these cleanly, so they are rethrown as unchecked RuntimeException carrying only
        // the message.
        try {
            // and other defaults
            setCustomValidator(new SSLFTPStandardValidator());
            // Installed after the validator, so setCustomValidator gave the standard validator a
            // null store. Code that relies on that link should not assume it is set from this
            // constructor.
            installCertificateStore(new SSLFTPCertificateStore());

            setRemotePort( remotePort );
            setRemoteAddr(remoteAddr);
            setTimeout(timeout);
            setConfigFlags(configFlags);
        } catch(IOException iox) {
            String msg = iox.getMessage();
            log.error(msg);
            throw new RuntimeException(msg);
        } catch(FTPException ftpx) {
            String msg = ftpx.getMessage();
            log.error(msg);
            throw new RuntimeException(msg);
        }
    }

    private void installCertificateStore(SSLFTPCertificateStore certificateStore) {
        this.certificateStore = certificateStore;
        // Pushes the store's current certificates into the context now. The listener then keeps
        // the context in step whenever the store changes, so a store that is replaced or edited is
        // still used at the next handshake.
        this.sslContext.setRootCertificates(this.certificateStore.getCertDERs());
        this.certificateStore.setListener(new SSLFTPCertificateStore.ChangeListener2() {
            public void changed(SSLFTPCertificateStore certificateStore) {
            sslContext.setRootCertificates(certificateStore.getCertDERs());
        }});
    }

    /**
     * Use the given configuration flags.
     *
     * @param configFlags bitmap of configuration flags
     */
    public void setConfigFlags(int configFlags) throws FTPException {
        checkConnection(false);

        this.configFlags = configFlags;
        // The flag can only turn implicit mode on. Clearing IMPLICIT_FTPS in a later call leaves
        // implicitFTPS true; setImplicitFTPS(false) is the only way back to explicit mode.
        if((configFlags & ConfigFlags.IMPLICIT_FTPS) != 0) {
            this.implicitFTPS = true;
        }
    }

    /**
     * Obtain the current configuration flags.
     *
     * @return the configuration flags
     */
    public int getConfigFlags() {
        return configFlags;
    }

    /**
     * Connect to an FTPS server.
     *
     * @exception IOException          on any network io error
     * @exception FTPException      if trying to connect when already connected,
     *            or if no host has been set
     */
    public void connect()
        throws IOException, FTPException, SSLFTPCertificateException {

        checkConnection(false);

        // Check host is resolved
        if(remoteHost == null) {
            throw
                new FTPException(
                    "No host-name has been set.  Please use setRemoteHost()");
        }

        // Set the remote port
        if(getRemotePort() < 0) {
            // A negative port means none was given (noPort is -1). The default is 21 for explicit
            // FTPS and 990 for implicit FTPS, where TLS starts at once.
            setRemotePort(
                (!implicitFTPS)
                    ? 21
                    : 990
            );
        }

        // With implicit FTPS the handshake runs as soon as the socket connects. In explicit mode
        // it waits for AUTH and the control socket's doHandshake.
        sslContext.getPolicy().handshakeOnConnect(implicitFTPS);
        sslContext.getPolicy().waitOnClose(false);

        log.debug(
                "Created " + ((implicitFTPS) ? "implicit" : "explicit") +
                " FTPS client."
            );

        // Connect the socket
        log.debug(
                "Connecting to " + getRemoteHost() + ":" + getRemotePort() );

        // The plain socket is connected first, possibly through the proxy settings, and is then
        // wrapped in SSLSocket. The port comes from controlPort, which setRemotePort is expected
        // to have filled in.
        StreamSocket bsock =
                    StreamSocketFactory.getConnectedSocket(
                        getRemoteHost(),
                        controlPort,
                        timeout,
                        proxySettings
                    );

        try {
            SSLSocket baseSocket = new SSLSocket( sslContext, bsock );

            // Initialise the control socket
            initialize(
                new SSLFTPControlSocket(
                    proxySettings,
                    sslContext,
                    baseSocket,
                    bsock.getInetAddress(),
                    getRemotePort(),
                    getTimeout(),
                    implicitFTPS,
                    configFlags,
                    customValidator,
                    controlEncoding,
                    messageListener
                )
            );
        } catch( SSLException x ) {

            // Must rethrow a SSLFTPCertificateException (instead of the FTP exception)
            // holding the certificates if any
            Throwable causingThrowable = x;

            log.debug(
                    "Caught: "
                    + x.getClass().getName() );

            // Walks the chain of inner throwables. The first CertificateVerifyException found is
            // rethrown as SSLFTPCertificateException so that callers get the rejected
            // certificates. The walk stops at the first link that is not an SSLException, or at
            // the end of the chain. If nothing matches, the original SSLException is rethrown
            // unchanged.
            while(causingThrowable != null) {
                if(causingThrowable instanceof CertificateVerifyException) {
                    log.debug("Rethrowing as SSLFTPCertificateException" );

                    CertificateVerifyException cve
                        = (CertificateVerifyException)causingThrowable;

                    throw new SSLFTPCertificateException(cve.getMessage(), cve.getCertificates());
                }

                // A non-SSL cause has no getInnerThrowable, so the search cannot go any deeper
                // than this.
                if(!(causingThrowable instanceof SSLException)) {
                    break;
                }

                SSLException sslx = (SSLException)causingThrowable;

                causingThrowable = sslx.getInnerThrowable();

                if(causingThrowable != null) {
                    log.debug(
                            "Inner throwable = "
                            + causingThrowable.getClass().getName() );
                }
            }

            log.debug(
                    "Caught: "
                    + x.getClass().getName() );

            throw x;
        }

    } // end connect

    protected void reconnect(String dir) throws IOException, FTPException {
		try {
			// Any failure while dropping the old connection is ignored so that the reconnect
			// always goes ahead.
			quitImmediately();
		} catch(Exception ignore) {}

        log.info("Reconnecting");
        // Rebuilds the session in protocol order: connect, then AUTH with the last type given,
        // then login, transfer type and directory. In explicit mode, running login before auth
        // would send the credentials in the clear.
        connect();
        // In implicit mode AUTH is not allowed, so only PBSZ/PROT are sent, as auth(String) would.
        if(implicitFTPS) {
            if((configFlags & ConfigFlags.START_WITH_CLEAR_DATA_CHANNELS) == 0) {
                auth(PROT_PRIVATE);
            }
        } else {
            auth(authType);
        }
        login(user, password);
        setType(transferType);
        chdir(dir);
	}

    /**
     * An early SSL close is treated as end of stream (-1), the same as an orderly close, so the
     * reply parser ends normally instead of failing.
     */
    protected int readChar(LineNumberReader reader) throws IOException {
    	try {
            return reader.read();    		
    	} catch (SSLPrematureCloseException e) {
            return -1;
    	}
    }

    /**
     * An early SSL close gives null, the usual end-of-stream value for readLine.
     */
    protected String readLine(LineNumberReader reader) throws IOException {
    	try {
            return reader.readLine();
    	} catch (SSLPrematureCloseException e) {
            return null;
    	}
    }

    /**
     * An early SSL close gives -1 so the transfer loop sees a normal end of data. The trade-off is
     * that a cut-short transfer cannot be told apart from a complete one here.
     */
    public int readChunk(
			BufferedInputStream bi,
			byte[]              chunk,
            int                 size
            ) throws IOException {
    	try {
			return bi.read( chunk, 0, size );
    	} catch (SSLPrematureCloseException e) {
    		return -1;
    	}
    }

    public Vector getCertificateChain() {
        // Valid only after connect; control must be an SSLFTPControlSocket, or the cast fails.
        return ((SSLFTPControlSocket)control).getServerCertificates();
    }

    public boolean getValidateServer() {
        // Validation is on exactly when the policy does not accept unverifiable certificates.
        return !sslContext.getPolicy().acceptUnverifiableCertificatesP();
    }

    public void setValidateServer(boolean b) throws FTPException {
        checkConnection(false);
        log.debug( "Turned server validation " + (b ? "on" : "off") );
        sslContext.getPolicy().acceptUnverifiableCertificates(!b);
    }

    public void setCustomValidator(SSLFTPValidator validator) throws FTPException {
        checkConnection(false);
        log.debug( "Setting custom validator to " + validator.getClass().getName() );
        customValidator = validator;
        // Only the standard validator is tied to the certificate store. A custom validator has to
        // manage its own trust.
        if(customValidator instanceof SSLFTPStandardValidator) {
            ((SSLFTPStandardValidator)customValidator).setRootCertificateStore(certificateStore);
        }

        // The verifier reads the customValidator field on every handshake, not a copy taken here.
        // A validator error is logged and counted as a rejection (false), never as an acceptance.
        SSLPeerCertVerifier verifier = new SSLPeerCertVerifier() {
            public boolean acceptPeerCertificate(Vector certVec, boolean isAnonokPeerCert) {
                try {
                    return customValidator.validateServerCertificate(isAnonokPeerCert, convertCertificates(certVec), getRemoteHost());
                } catch (SSLFTPException e) {
                    log.error("Error while verifying server certificate", e);
                    return false;
                }
            }
        };

        sslContext.setVerifier(verifier);

    }

    private Vector convertCertificates(Vector certVec) throws SSLFTPCertificateException {

        Vector ftpCertificates = new Vector();
        for(int i = 0; i < certVec.size(); i++) {
            // Every element must be an X509Cert, or this cast throws ClassCastException.
            X509Cert cert = (X509Cert)certVec.elementAt(i);
            ftpCertificates.add(new SSLFTPCertificate(cert));
        }

        return ftpCertificates;

    }

    public SSLFTPCipherSuite[] getEnabledCipherSuites() {
        short[] ciphers = sslContext.getPolicy().getCipherSuites();

        SSLFTPCipherSuite[] suites = new SSLFTPCipherSuite[ciphers.length];

        for(int i = 0; i < ciphers.length; i++) {
            suites[i] = SSLFTPCipherSuite.getCipherSuite(ciphers[i]);
        }

        return suites;
    }

    public void disableAllCipherSuites() throws FTPException {
        checkConnection(false);
        log.debug("Disabled all cipher-suites");
        // With an empty list, no handshake can agree on a cipher until suites are enabled again.
        sslContext.getPolicy().setCipherSuites(new short[0]);
    }

    public void enableCipherSuite(SSLFTPCipherSuite suite) throws FTPException {
        checkConnection(false);

        // Find existing list
        short[] suiteCodes = sslContext.getPolicy().getCipherSuites();

        // A suite that is already enabled is left as it is, so calling this twice adds nothing.
        for(int i = 0; i < suiteCodes.length; i++) {
            if(suiteCodes[i] == suite.getCode()) {
                return; // Already present
            }
        }

        // Create new expanded list
        short[] newSuiteslist = new short[suiteCodes.length + 1];

        for(int i = 0; i < suiteCodes.length; i++) {
            newSuiteslist[i] = suiteCodes[i];
        }

        // The new suite goes at the end, so suites that were already enabled keep their place and
        // priority.
        newSuiteslist[suiteCodes.length] = suite.getCode();

        // Install it
        sslContext.getPolicy().setCipherSuites(newSuiteslist);

        // getName can throw SSLException for an unknown code. That only affects the log line; the
        // code has already been installed.
        try {
            log.debug("Enabled cipher-suite " + suite.getName() );
        } catch (SSLException x) {
            SSLDebug.debug(16, "No such algorithm" + suite);
        }
    }

    public void enableCipherSuites(SSLFTPCipherSuite[] suites) throws FTPException {
        checkConnection(false);

        // Find existing list
        short[] suiteCodes = sslContext.getPolicy().getCipherSuites();

        List newSuitesList = new ArrayList();

        // Suites already enabled are skipped. Duplicates inside the suites array itself are not
        // checked, so the same code can be added twice.
        for(int i = 0; i < suites.length; i++) {
            boolean alreadyIncluded = false;

            for(int j = 0; j < suiteCodes.length; j++) {
                if(suiteCodes[j] == suites[i].getCode()) {
                    alreadyIncluded = true; // Already present
                    try {
                        log.debug(suites[i].getName() + " already enabled" );
                    } catch (SSLException x) {
                        SSLDebug.debug(16, "No such algorithm" + suites[i]);
                    }
                    break;
                }
            }

            if(!alreadyIncluded) {
                newSuitesList.add(suites[i]);
            }
        }

        // If every suite was already present, the policy is left untouched.
        if(newSuitesList.size() > 0) {
            // Create new expanded list
            short[] newSuiteslist =
                new short[suiteCodes.length + newSuitesList.size()];

            for(int i = 0; i < suiteCodes.length; i++) {
                newSuiteslist[i] = suiteCodes[i];
            }

            for(int i = 0; i < newSuitesList.size(); i++) {
                SSLFTPCipherSuite suite = (SSLFTPCipherSuite)newSuitesList.get(i);
                newSuiteslist[suiteCodes.length + i] = suite.getCode();
                try {
                    log.debug("Enabling " + suite.getName() );
                } catch (SSLException x) {
                    SSLDebug.debug(16, "No such algorithm" + suite);
                }
            }

            // Install it
            sslContext.getPolicy().setCipherSuites(newSuiteslist);
        }
    }

    /**
     * Optional method for loading the client key from the specified
     * input-stream of an SSLeay-style key-file.
     *
     * @param is PEM/RFC-1421 input-stream of a key either or both
     *           an X509 certificate, or an X509 private key.
     * @param keyPassword password for the file or key - leave blank if
     *           no encryption is used
     *
     * @exception java.io.FileNotFoundException if the key file cannot be found.
     * @exception java.io.IOException on IO errors reading from the input-stream.
     * @exception com.enterprisedt.net.ftp.FTPException if the client is
     *              already connected.
     */
    public void loadClientKeyFile(InputStream is, String keyPassword)
            throws FileNotFoundException, IOException, FTPException {
        checkConnection(false);
        sslContext.loadEAYKeyFile(is, keyPassword);
        log.debug("Loaded client key from input-stream.");
    }

    /**
     * Optional method for loading the client key from the specified
     * file of an SSLeay-style key-file.
     *
     * @param clientKeyFile The PEM/RFC-1421 file of an either or both
     *           an X509 certificate or an X509 private key.
     * @param keyPassword password for the file or key - leave blank if
     *           no encryption is used
     *
     * @exception java.io.FileNotFoundException if the key file cannot be found.
     * @exception java.io.IOException on IO errors reading from the clientKeyFile.
     * @exception com.enterprisedt.net.ftp.FTPException if the client is
     *              already connected.
     */
    public void loadClientKeyFile(String clientKeyFile, String keyPassword) 
            throws FileNotFoundException, IOException, FTPException {
        checkConnection(false);
        sslContext.loadEAYKeyFile(clientKeyFile, keyPassword);
        log.debug("Loaded client key file " + clientKeyFile);
    }

    /**
     * Optional method for loading the client key from the specified
     * input-stream of an SSLeay-style key-file, including a certificate.
     * It is only possible to use a client certificate with this method
     * version if that file contains the one.
     *
     * @param is PEM/RFC-1421 input-stream of a key either or both
     *           an X509 certificate, or an X509 private key.
     * @param keyPassword password for the file or key - leave blank if
     *           no encryption is used
     *
     * @exception java.io.FileNotFoundException if the key file cannot be found.
     * @exception java.io.IOException on IO errors reading from the input-stream.
     * @exception com.enterprisedt.net.ftp.FTPException if the client is
     *              already connected.
     */
    public void loadClientCertificate(InputStream is, String keyPassword)
            throws FileNotFoundException, IOException, FTPException {
        checkConnection(false);
        sslContext.loadEAYKeyFile(is, keyPassword);
        log.debug("Loaded client key from input-stream.");
    }

    /**
     * Optional method for loading the client key from the specified
     * file of an SSLeay-style key-file, including a certificate.
     * It is only possible to use a client certificate with this method
     * version if that file contains the one.
     *
     * @param clientKeyFile The PEM/RFC-1421 file of an either or both
     *           an X509 certificate or an X509 private key.
     * @param keyPassword password for the file or key - leave blank if
     *           no encryption is used
     *
     * @exception java.io.FileNotFoundException if the key file cannot be found.
     * @exception java.io.IOException on IO errors reading from the clientKeyFile.
     * @exception com.enterprisedt.net.ftp.FTPException if the client is
     *              already connected.
     */
    public void loadClientCertificate(
            String clientKeyFile, String keyPassword)
            throws FileNotFoundException, IOException, FTPException {
        checkConnection(false);
        sslContext.loadEAYKeyFile(clientKeyFile, keyPassword);
        log.debug("Loaded client key file " + clientKeyFile);
    }

    public void setClientCertificate(Certificate clientCert, PrivateKey clientKey) throws com.enterprisedt.net.ftp.ssl.SSLFTPCertificateException {
        try {
            // Null arguments are checked up front. Like any other failure, they reach the caller
            // as SSLFTPCertificateException with the message kept.
            if(clientCert == null) {
                throw new NullPointerException("Certificate argument is null");
            }
            if(clientKey == null) {
                throw new NullPointerException("Private key argument is null");
            }

            // The client is given a one-element chain holding just clientCert.
            sslContext.setClientCertPrivKey(
                new Certificate[]{ clientCert },
                clientKey
            );

        } catch (Exception x) {
            throw new SSLFTPCertificateException(x.getMessage());
        }
    }

    /**
     * Loads the specified input-stream of one or more PEM-encoded
     * certificates to trust.
     *
     * @param is The PEM input-stream containing root CA certficiates.
     *
     * @exception java.io.FileNotFoundException if the certificates cannot be found.
     * @exception java.io.IOException on IO errors reading from the input-stream.
     * @exception com.enterprisedt.net.ftp.FTPException if the client is
     *              already connected.
     */
    public void loadRootCertificates(InputStream is)
            throws FileNotFoundException, IOException, FTPException {
        checkConnection(false);
        // The new certificates reach the context through the store listener, not directly.
        certificateStore.importPEMFile(is);
        log.debug("Loaded root certificates from InputStream");
    }

    /**
     * Loads the specified certificate file of one or more PEM-encoded
     * certificates to trust.
     *
     * @param caFile The PEM caFile containing root CA certficiates.
     *
     * @exception java.io.IOException on IO errors reading from the caFile.
     * @exception com.enterprisedt.net.ftp.FTPException if the client is
     *              already connected.
     */
    public void loadRootCertificates(String caFile)
            throws IOException, FTPException {
        checkConnection(false);
        certificateStore.importPEMFile(caFile);
        log.debug("Loaded root certificates from " + caFile);
    }

    /**
     * Obtains the current certificate-store
     */
    public SSLFTPCertificateStore getRootCertificateStore() {
        return certificateStore;
    }

    /**
     * Sets the current certificate-store
     */
    public void setRootCertificateStore(SSLFTPCertificateStore certificateStore) {
        // Unlike most setters, this has no connection check. It also does not re-link a standard
        // validator, which keeps the store it had before.
        installCertificateStore(certificateStore);
    }

    /**
     * Sends an AUTH command to the server. AUTH sets the authentication
     * method. If the server rejects the given method, SSL is tried instead
     * (or TLS, if SSL was the method given). Unless the data-channels are
     * configured to start in the clear, PBSZ 0 and PROT P are sent afterwards.
     *
     * @param authType one of {@link #AUTH_TLS}, {@link #AUTH_TLS_C} or {@link #AUTH_SSL}
     *
     * @exception java.io.IOException network error causing problems sending the
     *              command
     * @exception com.enterprisedt.net.ftp.FTPException for something other
     *              than a successful AUTH
     */
    public void auth(String authType) throws IOException, FTPException {
        checkConnection(true);
        // Stored before the checks, so reconnect repeats whatever was asked for last, even a value
        // that was rejected.
        this.authType = authType;
        try {
	        // In implicit mode TLS is already running, so AUTH has no meaning. auth(char) is the
	        // path for PBSZ/PROT in that mode.
	        if(implicitFTPS) {
	            throw new SSLFTPException("The AUTH command cannot be used with implicit FTPS.");
	        }
	
	        if(!authType.equals(AUTH_TLS) && !authType.equals(AUTH_TLS_C) && !authType.equals(AUTH_SSL)) {
	            throw new FTPException("Only " + AUTH_TLS + ", " + AUTH_TLS_C + ", and " + AUTH_SSL + " are valid arguments for the AUTH command.");
	        }
	
	        // 234 is the usual AUTH success, 334 the RFC 2228 security-data reply, and 200 a plain
	        // OK accepted from some servers.
	        String[] expectedCodes = { "234", "334", "200" };
	        lastReply = control.sendCommand("AUTH " + authType);
	        try {
		        lastValidReply = control.validateReply(lastReply, expectedCodes);
	        } catch(FTPException em) {
	        	// Try other
	        	String secondTry = AUTH_SSL;
	        	
	        	// The fallback is SSL for TLS or TLS-C, and TLS for SSL. Only one retry is made;
	        	// if it fails, the FTPException goes up to the caller.
	        	if (authType.equals(AUTH_SSL)) {
	        		secondTry = AUTH_TLS;
	        	} 
	        	
	        	log.debug("AUTH " + authType + " failed. Trying " + secondTry + " (" + em.getMessage() + ")");
	        	
	        	lastReply = control.sendCommand("AUTH " + secondTry);
	            lastValidReply = control.validateReply(lastReply, expectedCodes);
	        }

	
	        ((SSLFTPControlSocket)control).doHandshake();
	
	        // PBSZ 0 has to be sent before PROT P. With START_WITH_CLEAR_DATA_CHANNELS set,
	        // neither is sent and the data channels stay clear.
	        if((configFlags & ConfigFlags.START_WITH_CLEAR_DATA_CHANNELS) == 0) {
	            pbsz(0);
	            prot(PROT_PRIVATE);
	        }
        } catch(SSLFTPCertificateException cex) {
        	try {
        		log.debug("Forcing disconnect");
        		quitImmediately();
        	} catch (Throwable e) {
        		log.debug("Expected error during disconnect: " + e.getMessage());
        	}
        	throw cex;
        }

    } // end auth

    /**
     * Sets "Clear command channel."  See RFC-2228 for details.  Calling this
     * method disables the encryption of the command channel. It is intended
     * for explicit FTPS.
     *
     * @exception java.io.IOException network error causing problems sending the
     *              command
     * @exception com.enterprisedt.net.ftp.FTPException for something other
     *              than a successful CCC
     */
    public void ccc() throws FTPException, IOException {
        checkConnection(true);
        SSLFTPControlSocket sslftpcsock = (SSLFTPControlSocket)control;
        if(!sslftpcsock.isHandshakeDone()) {
            throw new FTPException("Must issue \"AUTH\" command before issuing \"CCC\" command.");
        }
        if (implicitFTPS) {
            log.warn("\"CCC\" should only be used with explicit FTPS.");
        }

        lastReply = control.sendCommand("CCC");
        String[] expectedCodes = { "200" };

        // Obtain and validate the reply
        lastValidReply = control.validateReply(lastReply, expectedCodes);

        // SSL is shut down only after the server has accepted CCC with 200. Commands that follow
        // go in the clear.
        sslftpcsock.shutdownSSL();
    }

    /**
     * Sends the equivalent of <code>pbsz(0), prot(dataSecurity)</code> to set
     * the data-connection protection for implicit FTPS.
     *
     * @param dataSecurity An acceptable argument for the prot method.
     * @exception java.io.IOException network error causing problems sending the
     *              command
     * @exception com.enterprisedt.net.ftp.FTPException for something other
     *              than a successful auth
     */
    public void auth(char dataSecurity) throws IOException, FTPException {
        checkConnection(true);

        // This overload is only for implicit mode. In explicit mode, auth(String) sends PBSZ/PROT
        // itself.
        if(!implicitFTPS) {
            throw new SSLFTPException("This version of auth() can be used with implicit FTPS only.");
        }

        pbsz(0);
        prot(dataSecurity);
    } // end auth

    /**
     * Sets the protection of the data-connection.
     *
     * @param dataSecurity
     * One of {@link #PROT_PRIVATE}
     * or
     * {@link #PROT_CLEAR}.
     *
     * @exception java.io.IOException network error causing problems sending the
     *              command
     * @exception com.enterprisedt.net.ftp.FTPException for something other
     *              than a successful PROT
     */
    public void prot(char dataSecurity) throws IOException, FTPException {

        checkConnection(true);

        SSLFTPControlSocket sslftpcsock = (SSLFTPControlSocket)control;
        if(!sslftpcsock.isHandshakeDone()) {
            throw new FTPException(
                "Must issue \"AUTH\" command or use implicit SSL before issuing \"PROT\" command."
            );
        }

        // The character is checked before anything is sent, so an invalid value never reaches the
        // server.
        switch (dataSecurity) {
        case PROT_PRIVATE:
        case PROT_CLEAR:
            lastReply = control.sendCommand(
                "PROT " + dataSecurity
            );
            String[] expectedCodes = { "200" };

            // Obtain and validate the reply
            lastValidReply = control.validateReply(lastReply, expectedCodes);

            // Local protection changes only after the server accepts with 200. A rejected PROT
            // leaves the earlier setting in place.
            sslftpcsock.setUseSsl( dataSecurity == PROT_PRIVATE );

            break;
        default:
            throw new FTPException(
                "Only '"
                + PROT_CLEAR
                + "' and '"
                + PROT_PRIVATE
                + "' are valid arguments for the PROT command."
            );
        }

    }

    /**
     * Sets the protection buffer-size for FTPS connections, which must be 0.
     *
     * @param protectionBufferSize the protection buffer-size. May only
     *          be zero.
     *
     * @exception java.io.IOException network error causing problems sending the
     *              command
     * @exception com.enterprisedt.net.ftp.FTPException for something other
     *              than a successful PBSZ
     */
    public void pbsz(int protectionBufferSize) throws IOException, FTPException {

        checkConnection(true);

        if(!((SSLFTPControlSocket)control).isHandshakeDone()) {
            throw new FTPException(
                "Must issue \"AUTH\" command or use implicit SSL before issuing \"PBSZ\" command."
            );
        }

        // Over TLS the protection buffer size must be 0, so any other value is refused here
        // without being sent.
        if(protectionBufferSize == 0) {
            lastReply = control.sendCommand(
                "PBSZ " + protectionBufferSize
            );
            // Both 200 and 235 are taken as success for PBSZ.
            String[] expectedCodes = { "200" , "235"};

            // Obtain and validate the reply

            lastValidReply = control.validateReply(lastReply, expectedCodes);

        } else {
            throw new FTPException("The buffer-size defined by the PBSZ command must be 0.");
        }

    }


    /**
     * Retrieves the last certificate of the chain presented by a server.
     * Returns null if no certificate could be obtained.
     *
     * @param server the FTP server host name
     */
    public static SSLFTPCertificate getServerCertificate(String server)
        throws FTPException, IOException {

        return getServerCertificate(server, 21);

    }


    /**
     * Retrieves the last certificate of the chain presented by a server.
     * Returns null if no certificate could be obtained.
     *
     * @param server the FTP server host name
     * @param port the server connection port
     */
    public static SSLFTPCertificate getServerCertificate(String server,
                                                         int port)
        throws FTPException, IOException {

        return getServerCertificate(server, port, false);
    }

    /**
     * Retrieves the last certificate of the chain presented by a server.
     * Returns null if no certificate could be obtained.
     *
     * @param server the FTP server host name
     * @param port the server connection port
     * @param implicit  whether implicit FTPS should be used
     */
    public static SSLFTPCertificate getServerCertificate(String server,
                                                         int port,
                                                         boolean implicit)
        throws FTPException, IOException {

        // Validation is switched on so that a certificate the store does not trust causes a
        // CertificateVerifyException. That exception carries the server's chain, and the method
        // returns its last element. If the server is trusted, no exception is raised and the
        // method returns null.
        SSLFTPClient ftps = new SSLFTPClient();
        try {
            ftps.setRemoteHost(server);
            ftps.setRemotePort(port);
            ftps.setValidateServer(true);
            // This follows setValidateServer, while the client is still unconnected, so every
            // setter's connection check passes.
            ftps.setImplicitFTPS(implicit);
            ftps.connect();
            ftps.auth(AUTH_TLS);
            ftps.quit();
        } catch(SSLFTPCertificateException se) {
            Vector certVec = se.getCertificates();

            if(certVec != null) {
                if(certVec.size() > 0) {
                    return (SSLFTPCertificate)certVec.lastElement();
                }
            }
        } finally {
            // Runs on every path and ignores errors, including after quit() has already closed the
            // session.
            try { ftps.quitImmediately(); } catch(Throwable x) {}
        }

        return null;
    }


    /**
     * Checks the security mechanism supported by the server by trying
     * AUTH TLS and then AUTH SSL.
     *
     * @return  name of the mechanism used (TLS/SSL) or null if FTPS is not
     *          supported
     */
    public static String getServerSecurityMechanism(String server)
        throws FTPException, IOException {

        return getServerSecurityMechanism(server, 21);
    }


    /**
     * Checks the security mechanism supported by the server by trying
     * AUTH TLS and then AUTH SSL.
     *
     * @return  name of the mechanism used (TLS/SSL) or null if FTPS is not
     *          supported
     */
    public static String getServerSecurityMechanism(String server, int port)
        throws FTPException, IOException {

        // Unlike getServerCertificate, the connection here is not closed if connect or sendCommand
        // throws.
        SSLFTPClient ftps = new SSLFTPClient();
        ftps.setRemoteHost(server);
        ftps.setRemotePort(port);

        // connect to the server, but don't send credentials
        ftps.connect();

        // find the security mechanisms implemented
        String mechs[] = new String[] { "TLS", "SSL" };
        FTPReply reply = null;
        // TLS is tried before SSL, and the first accepted mechanism ends the probe. Any other
        // reply code moves on to the next one.
        for (int i=0; i < mechs.length; i++) {
            reply = ftps.control.sendCommand("AUTH " + mechs[i]);
            if (reply.getReplyCode().equals("234") ||
                reply.getReplyCode().equals("334") ||
                reply.getReplyCode().equals("200"))
            {
                // The control connection is closed right after the probe; the handshake is never
                // finished.
                ftps.control.logout();
                return mechs[i];
            }
        }

        ftps.control.logout();
        return null;

    }


    /**
     * Returns true if this client has been configured to be an
     * implicit FTPS client.
     *
     * @return true if FTPS is implicit
     */
    public boolean isImplicitFTPS() {
        return implicitFTPS;
    }

    /**
     * Sets the client into explicit or implicit mode.
     *
     * @param implicitFTPS   true - configure client for implicit FTPS.
     *                       false - configure client for explicit FTPS.
     */
    public void setImplicitFTPS(boolean implicitFTPS) {
        // Has no connection check, unlike setConfigFlags, so changing this while connected only
        // affects the next connect.
        this.implicitFTPS = implicitFTPS;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("[");
        sb.append("FTPS").append(",")
          .append(remoteHost).append(",")
          .append(controlPort).append(",")
          .append(this.getId())
          .append("]");
        return sb.toString();
    }

    public void rmdir(String dir, boolean recursive) throws IOException, FTPException, ParseException {
        if (recursive)
            recursiveOperations.delete(this, dir);
        else
            rmdir(dir);
    }

    public void mdelete(FileFilter filter) throws IOException, FTPException, ParseException {
        recursiveOperations.deleteFilesCurrentDir(this, filter);
    }

    public void mdelete(String remoteDir, FileFilter filter, boolean recurse)
        throws IOException, FTPException, ParseException {
        recursiveOperations.deleteFiles(this, remoteDir, filter, recurse);
    }

    public void mget(String remoteDir, String localDir, FileFilter filter, boolean recurse)
        throws IOException, FTPException, ParseException {
        recursiveOperations.get(this, remoteDir, localDir, filter, recurse);
    }

    public void mput(String localDir, String remoteDir, FileFilter filter, boolean recurse)
        throws IOException, FTPException {
        recursiveOperations.put(this, localDir, remoteDir, filter, recurse);
    }

    public void setCountBeforeSleep(int count) {
        recursiveOperations.setCountBeforeSleep(count);
    }

    public void setSleepEnabled(boolean sleepEnabled) {
        recursiveOperations.setSleepEnabled(sleepEnabled);
    }

    public void setSleepTime(int sleepTime) {
        recursiveOperations.setSleepTime(sleepTime);
    }
}
