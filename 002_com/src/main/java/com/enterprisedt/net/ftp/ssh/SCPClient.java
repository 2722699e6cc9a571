package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.ProxyParameters;
import com.enterprisedt.net.ftp.VersionDetails;
import com.enterprisedt.net.j2ssh.ScpClient;
import com.enterprisedt.net.j2ssh.SshClient;
import com.enterprisedt.net.j2ssh.authentication.AuthenticationProtocolState;
import com.enterprisedt.net.j2ssh.authentication.KBIAuthenticationClient;
import com.enterprisedt.net.j2ssh.authentication.PasswordAuthenticationClient;
import com.enterprisedt.net.j2ssh.authentication.PublicKeyAuthenticationClient;
import com.enterprisedt.net.j2ssh.authentication.SshAuthenticationClient;
import com.enterprisedt.net.j2ssh.configuration.SshConnectionProperties;
import com.enterprisedt.net.j2ssh.io.IOStreamConnector;
import com.enterprisedt.net.j2ssh.session.SessionChannelClient;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPrivateKeyFile;
import com.enterprisedt.util.debug.Logger;
import com.enterprisedt.util.license.EDTProduct;
import com.enterprisedt.util.license.LicensePropertiesBase;
import com.enterprisedt.util.license.LicensePropertiesFactory;
import com.enterprisedt.util.proxy.ProxySettings;
import com.enterprisedt.util.proxy.ProxyType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  Client SCP API. This implementation uses SSHTools.
 *  <p>
 *  <strong>Note:</strong> A licence file is required for this
 *  class to work. Please see the documentation for
 *  details.
 *  </p>
 */
public class SCPClient {

    private Logger log = Logger.getLogger("SCPClient");

    /** default port */
    public static final int DEFAULT_PORT = 22;
    
    /** SSH client */
    protected SshClient ssh = new SshClient();
    /** SCP client */
    private ScpClient scpClient;
    /** connection properties*/
    protected SshConnectionProperties connProps = new SshConnectionProperties();
    /** host key validator */
    protected SSHFTPValidator validator = new SSHFTPValidator();
    /** primary authenticator */
    protected SshAuthenticationClient authenticator = null;
    /** authenticator to try if the primary one fails */
    protected SshAuthenticationClient retryAuthenticator = null;
    /** an arbitary value that may be set by the client */
    protected String id;
    /** counts the number of consecutive downloads */
    protected int downloadCount = 0;
    /** counts the number of consecutive uploads */
    protected int uploadCount = 0;
    /** counts the number of consecutive deletions */
    protected int deleteCount = 0;
    
    /** list of valid products */    
    private final EDTProduct[] products = 
        new EDTProduct[]{EDTProduct.EDTFTPJ_PRO, EDTProduct.INTEGRAL_FTP};
    
    /** Properties for handling licensing */
    protected LicensePropertiesBase license;    

    /** proxy parameters */
    protected ProxySettings proxySettings = new ProxySettings();

    /**
     * Default constructor
     */
    public SCPClient() {
        
        // The licence is checked against both listed products in every constructor, including the
        // throwaway client built by the static getHostPublicKey.
        license = LicensePropertiesFactory.createLicenseProperties();

        // now check the license to see if the product is enabled using the settings above
        license.checkLicence(products);
        
        // log versioning info (only if debug is enabled)
        log.debug(VersionDetails.report(this));

        // set default port
        connProps.setPort(DEFAULT_PORT);
    }

    /**
     * Get the client Id
     *
     * @return id
     */
    public String getId() {
        return id;
    }

    /**
     * Sets an arbitary value that may be set by the client
     *
     * @param id the value
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     *  Get OS id for remote machine
     *
     */
    public String system() throws FTPException, IOException {
        // Valid only while connected; checkConnection(true) throws otherwise.
        checkConnection(true);
        return ssh.getServerId();
    }

    /**
     * Gets the total number of downloads. Unlike other FTP functions, this
     * counter can only be reset explicitly.
     */
    public int getDownloadCount() {
        return downloadCount;
    }

    /**
     * Resets the value of total number of downloads. Unlike other FTP
     * functions, this counter can only be reset explicitly.
     */
    public void resetDownloadCount() {
        downloadCount = 0;
    }

    /**
     * Gets the total number of uploads. Unlike other FTP functions,
     * this counter can only be reset explicitly.
     */
    public int getUploadCount() {
        return uploadCount;
    }

    /**
     * Resets the value of total number of uploads. Unlike other FTP
     * functions, this counter can only be reset explicitly.
     */
    public void resetUploadCount() {
        uploadCount = 0;
    }

    /**
     * Gets the total number of deletions. Unlike other functions, this
     * counter can only be reset explicitly.
     */
    public int getDeleteCount() {
        return deleteCount;
    }

    /**
     * Resets the value of total number of deletions. Unlike other FTP
     * functions, this counter can only be reset explicitly.
     */
    public void resetDeleteCount() {
        deleteCount = 0;
    }

    /**
     *  Get the host validator
     *
     *@return    The validator value
     */
    public SSHFTPValidator getValidator() {
        return validator;
    }

    /**
     *  Set the host key validator
     *
     *@param  validator                 The new value
     *@throws  FTPException             If this is invoked after connect() was
     *      called
     */
    public void setValidator(SSHFTPValidator validator) throws FTPException {
        // The validator can only be replaced before connect, because connectSSH hands its host key
        // verification to the SSH transport. Null is rejected outright, since connectSSH
        // dereferences it.
        checkConnection(false);
        if (validator != null) {
            this.validator = validator;
        }
        else {
            throw new NullPointerException("Cannot set SSHFTPValidator to null");
        }
    }

    /**
     *  Get the public key of the SSH remote host identified by
     *  the specified hostname, using the default SSH port.
     *  This is useful if you want to create your own verification mechanism.
     *
     *@param  hostname                       The host name
     *@return                                The hostPublicKey value
     *@throws  FTPException                  If an error occurred
     */
    public static SSHFTPPublicKey getHostPublicKey(String hostname)
        throws FTPException {
        return getHostPublicKey(hostname, DEFAULT_PORT);
    }

    /**
     *  Get the public key of the SSH remote host identified by the
     *  specified hostname and SSH port number.
     *  This is useful if you want to create your own verification mechanism.
     *
     *@param  hostname                       The host name
     *@param  port                           The port to connect on
     *@return                                The hostPublicKey value
     *@throws  FTPException                  If an error occurred
     */
    public static SSHFTPPublicKey getHostPublicKey(String hostname, int port)
        throws FTPException {
        SCPClient scpClient = new SCPClient();
        scpClient.setRemoteHost(hostname);
        scpClient.setRemotePort(port);
        // Empty credentials are set only so connectSSH passes its authenticator check. The
        // handshake captures the host key in the validator before authentication can fail.
        scpClient.setAuthentication("", "");
        try {
            // Any failure here is logged and ignored. The returned key is whatever the validator
            // captured, which depends on how far the connection got.
            scpClient.connect();
        }
        catch(Exception e) {
            // we expect this to fail because of the lack of authentication but
            // continue now that we have the host public key in the validator
            Logger log = Logger.getLogger(SCPClient.class);
            log.debug("Expected exception", e);
        }
        finally {
            try {
                scpClient.quitImmediately();
            }
            catch(Exception e) {
                Logger.getLogger(SCPClient.class).debug("Failed to close connection", e);
            }
        }
        return scpClient.getValidator().getHostPublicKey();
    }

    /**
     *  Get the public key of the SSH remote host.  This is useful if you want
     *  inspect the host key before connecting.
     *
     *@return the public key of the host to which we are connected
     */
    public SSHFTPPublicKey getHostPublicKey() {

        return validator.getHostPublicKey();
    }

    /**
     *  Set the login authentication with a username and password
     *
     *@param  username                  The new name value
     *@param  password                  The new password value
     *@throws  FTPException             If this is invoked after connect() was called
     */
    public void setAuthentication(String username, String password)
        throws FTPException {
        setAuthentication(username, password, (PasswordChanger)null);
    }

	/**
	 * Set the login authentication with a username and password
	 * 
	 * @param username
	 *            The new name value
	 * @param password
	 *            The new password value
	 * @param pcp
	 *            implementation of PasswordChangePrompt that is used to get new
	 *            password when the old password has expired. Set it to null to
	 *            disable password change option.
	 * @throws FTPException
	 *             If this is invoked after connect() was called
	 */
	public void setAuthentication(
		String username,
		String password,
		PasswordChanger pcp)
		throws FTPException {

		// All authentication setters must run before connect. Each one replaces both the primary
		// and the retry authenticator.
		checkConnection(false);

		PasswordAuthenticationClient auth =
			new PasswordAuthenticationClient();
		auth.setUsername(username);
		auth.setPassword(password);
		auth.setPasswordChangePrompt(pcp);
		// Password authentication is the primary method.
		this.authenticator = auth;

		// Also set the keyboard-interactive authenticator, which can use the given password for
		// authentication
		KBIAuthenticationClient kbiAuth = new KBIAuthenticationClient();
		kbiAuth.setUsername(username);
		// The same password answers the keyboard-interactive prompt. connectSSH tries this when
		// password authentication fails or is only partial.
		SSHAuthPrompt[] passwords = { new SSHPasswordPrompt(password)};

		KBIRequestHandlerImpl kbiHandler =
			new KBIRequestHandlerImpl(passwords);
		kbiAuth.setKBIRequestHandler(kbiHandler);
		this.retryAuthenticator = kbiAuth;
	}

    /** 
     * Set authentication using the keyboard-interactive authentication method.
     * 
     * @param username The user name used with this authentication method
     * @param requestHandler The object that handles authentication requests
     * @throws FTPException If the authentication cannot be set
     */
    public void setAuthentication(String username, SSHAuthPrompt[] requestHandler)
    throws FTPException {
        checkConnection(false);

        // Reset the retryAuthenticator
        this.retryAuthenticator = null;

        KBIAuthenticationClient kbiAuth = new KBIAuthenticationClient();
        kbiAuth.setUsername(username);
        KBIRequestHandlerImpl kbiHandler = 
            new KBIRequestHandlerImpl(requestHandler);
        kbiAuth.setKBIRequestHandler(kbiHandler);
        this.authenticator = kbiAuth;
        // The same keyboard-interactive client is both primary and retry, so a failed or partial
        // first attempt runs the same prompts again.
        this.retryAuthenticator = kbiAuth;
    }
    
    /**
     *  Set the login authentication with a user name and public/private key.
     *
     *@param  keyfile                   The new keyfile value
     *@param  username                  The new name value
     *@param  passphrase                passphrase to decrypt key
     *@throws  FTPException             if this is invoked after connect() was called
     *@throws  IOException              if the specified key file cannot be found
     */
    public void setAuthentication(String keyfile, String username, String passphrase)
        throws IOException, FTPException {

        // The stream is closed in finally whether or not the key parses. A missing file throws
        // before any authentication state changes.
        FileInputStream in = new FileInputStream(keyfile);
        try {
            setAuthentication(in, username, passphrase);
        }
        finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     *  Set the login authentication with a user name and public/private key.
     *
     *@param  in                        the private key InputStream.
     *@param  username                  The new name value
     *@param  passphrase                passphrase to decrypt key
     *@throws  FTPException             if this is invoked after connect() was called
     *@throws  IOException              if the key cannot be read
     */
    public void setAuthentication(InputStream in, String username, String passphrase)
    throws IOException, FTPException {

        checkConnection(false);

        // Reset the retryAuthenticator
        this.retryAuthenticator = null;

        PublicKeyAuthenticationClient pk = new PublicKeyAuthenticationClient();
        pk.setUsername(username);

        SshPrivateKeyFile privateKey = SshPrivateKeyFile.parse(in);

        // A protected key with no passphrase throws SSHFTPException. An unprotected key ignores
        // any passphrase given.
        if (privateKey.isPassphraseProtected()) {
            if (passphrase != null) {
                pk.setKey(privateKey.toPrivateKey(passphrase));
            }
            else {
                throw new SSHFTPException("The key-file, " + privateKey + ", is passphrase protected.  " +
                                          "Please supply a passphrase.");
            }
        }
        else {
            pk.setKey(privateKey.toPrivateKey(null));
        }

        // Assigned last, so if parsing or decryption throws, the previous primary authenticator
        // stays in place.
        this.authenticator = pk;
    }

	/**
	 * Set the login authentication with a public/private key, falling back
	 * to password authentication for the same user name.
	 */
	public void setAuthentication(
		String keyFile,
		String username,
		String keyPassword,
		String password)
		throws IOException, FTPException {
        
		// The key setter clears retryAuthenticator, so the password fallback must be assigned
		// after it.
		setAuthentication(keyFile, username, keyPassword);

		PasswordAuthenticationClient pwdAuth =
			new PasswordAuthenticationClient();
		pwdAuth.setUsername(username);
		pwdAuth.setPassword(password);
		// The password is used only if key authentication fails or is partial.
		retryAuthenticator = pwdAuth;
	}
    

    /**
     * Validate the algorithms that we are using. 
     *
     * @throws SSHFTPException   if the validation fails.
     */
    protected void validateAlgorithms() throws SSHFTPException {

        // check cipher algorithms
        SSHFTPAlgorithm[] available = getEnabledAlgorithms(0);
        // Types 0 to 4 are cipher, compression, key-exchange, key-pair and MAC, as the checks
        // below show. An empty list for any type stops connect before any network traffic.
        if (available.length == 0) {
            throw new SSHFTPException("No cipher algorithms enabled.");
        }

        // check compression algorithms
        available = getEnabledAlgorithms(1);
        if (available.length == 0) {
            throw new SSHFTPException("No compression algorithms enabled.");
        }

        // check key-exchange algorithms
        available = getEnabledAlgorithms(2);
        if (available.length == 0) {
            throw new SSHFTPException("No key-exchange algorithms enabled.");
        }

        // check key-pair algorithms
        available = getEnabledAlgorithms(3);
        if (available.length == 0) {
            throw new SSHFTPException("No key-pair algorithms enabled.");
        }

        // check MAC algorithms
        available = getEnabledAlgorithms(4);
        if (available.length == 0) {
            throw new SSHFTPException("No MAC algorithms enabled.");
        }

        log.info("SCPClient settings validated.");
    }

    /**
     * <p>
     * Returns an array of all enabled algorithm identifers.</p>
     *
     * @return SSHFTPAlgorithm[]
     * @see    SSHFTPAlgorithm
     */
    public SSHFTPAlgorithm[] getEnabledAlgorithms() {
        // These methods delegate to static methods of SSHFTPAlgorithm and keep no per-client
        // state. A change made through one client is therefore seen by every other client in the
        // same JVM.
        return SSHFTPAlgorithm.getEnabledAlgorithms();
    }

    /**
     * <p>
     * Returns an array of all enabled algorithm identifers for the
     * specified algorithm type. This can be either; SSHFTPAlgorithm.CIPHER,
     * SSHFTPAlgorithm.MAC, SSHFTPAlgorithm.KEY_PAIR, SSHFTPAlgorithm.KEY_EXCHANGE or
     * SSHFTPAlgorithm.COMPRESSION.</p>
     *
     * @param algorithm one of the types listed above
     * @return enabled algorithms of given type
     * @throws SSHFTPException if an error occurs
     * @see    SSHFTPAlgorithm
     * @see    #getEnabledAlgorithms()
     * @see    #disableAllAlgorithms(int)
     * @see    #setAlgorithmEnabled(SSHFTPAlgorithm, boolean)
     * @see    #isAlgorithmEnabled(SSHFTPAlgorithm)
     */
    public SSHFTPAlgorithm[] getEnabledAlgorithms(int algorithm) throws SSHFTPException {
        return SSHFTPAlgorithm.getEnabledAlgorithms(algorithm);
    }

    /**
     * <p>
     * Disable all algoritms of the specified algorithm type.</p>
     *
     * @param type the type of algorithm
     * @throws SSHFTPException if an error occurs
     * @see    #setAlgorithmEnabled(SSHFTPAlgorithm, boolean)
     * @see    #isAlgorithmEnabled(SSHFTPAlgorithm)
     * @see    #disableAllAlgorithms()
     * @see    #getEnabledAlgorithms()
     * @see    #getEnabledAlgorithms(int)
     * @see    SSHFTPAlgorithm
     */
    public void disableAllAlgorithms(int type) throws SSHFTPException {
        log.debug("Disabling all algorithms of type " + type);
        SSHFTPAlgorithm.disableAllAlgorithms(type);
    }

    /**
     * <p>
     * Disable all enabled algoritms.</p>
     *
     * @see    #setAlgorithmEnabled(SSHFTPAlgorithm, boolean)
     * @see    #isAlgorithmEnabled(SSHFTPAlgorithm)
     * @see    #disableAllAlgorithms(int)
     * @see    #getEnabledAlgorithms()
     * @see    #getEnabledAlgorithms(int)
     * @see    SSHFTPAlgorithm
     */
    public void disableAllAlgorithms() {
        log.debug("Disabling all algorithms.");
        SSHFTPAlgorithm.disableAllAlgorithms();
    }

    /**
     * <p>
     * Enable or disable the specified algorithm. When the algorithm is
     * enabled it will be made available for use, otherwise it will be
     * disabled and not used.</p>
     *
     * @param algorithm the algorithm identifier, See {@link SSHFTPAlgorithm}.
     * @param enabled true if the algorithm is enabled otherwise false
     * @see    #isAlgorithmEnabled(SSHFTPAlgorithm)
     * @see    #disableAllAlgorithms(int)
     * @see    #disableAllAlgorithms()
     * @see    #getEnabledAlgorithms()
     * @see    #getEnabledAlgorithms(int)
     * @see    SSHFTPAlgorithm
     */
    public void setAlgorithmEnabled(SSHFTPAlgorithm algorithm, boolean enabled) {
        log.debug((enabled ? "Enabling " : "Disabling ") + algorithm);
        SSHFTPAlgorithm.setAlgorithmEnabled(algorithm, enabled);
    }

    /**
     * <p>
     * Determine whether the specified algorithm name is enabled.</p>
     *
     * @param algorithm the algorithm identifier.
     * @return true if the algorithm is enabled, otherwise false.
     * @see    #setAlgorithmEnabled(SSHFTPAlgorithm, boolean)
     * @see    #disableAllAlgorithms()
     * @see    #disableAllAlgorithms(int)
     * @see    #getEnabledAlgorithms()
     * @see    #getEnabledAlgorithms(int)
     * @see    SSHFTPAlgorithm
     */
    public boolean isAlgorithmEnabled(SSHFTPAlgorithm algorithm) {
        return SSHFTPAlgorithm.isAlgorithmEnabled(algorithm);
    }

    // ----------------------------------------------------------- //
    // Proxy methods
    // ----------------------------------------------------------- //

    /**
     * Gets the remote host name
     *
     * @return String
     */
    public String getRemoteHost() {
        return connProps.getHost();
    }

    /** set the name of the remote host. Must be called prior to
     * connect() method
     *
     * @param remoteHost host name
     * @throws FTPException if the client is already connected
     */
    public void setRemoteHost(String remoteHost)
        throws FTPException {
        checkConnection(false);
        connProps.setHost(remoteHost);
    }

    /**
     * Get the remote port that we will connect to
     *
     * @return port as int
     */
    public int getRemotePort() {
        return this.connProps.getPort();
    }

    /** set the name of the remote port. Must be called prior to
     * connect() method
     *
     * @param remotePort
     * @throws FTPException if the client is already connected
     */
    public void setRemotePort(int remotePort)
            throws FTPException {
        checkConnection(false);
        connProps.setPort(remotePort);
    }

    /**
     * Returns the proxy settings.
     *
     * @return  the proxy settings
     */
    public ProxySettings getProxySettings() {
        return proxySettings;
    }

    /**
     * set the proxy configuration parameters
     *
     * @param params set of parameters tailored for proxy server
     */
    public void setProxyParams(ProxyParameters params){
        // Only address, port and credentials are copied; the proxy type is chosen by
        // setTransportProvider. params must not be null.
        proxySettings.setProxyAddress(params.getProxyHost());
        proxySettings.setProxyPort(params.getProxyPort());
        proxySettings.setProxyPassword(params.getProxyPassword());
        proxySettings.setProxyUserName(params.getProxyUsername());
    }

    /**
     * Determine the type of transport provider to use. Typically used for
     * configuring so that the connection go through a proxy server.
     * 1 is no proxy, 2 HTTP, 3 SOCKS4 and 4 SOCKS5.
     *
     * @param  provider the connection service provider.
     */
    public void setTransportProvider(int provider) {
        log.debug("setTransportProvider(" + provider + ")");
        // Codes run 1 to 4, as in getTransportProvider. An unknown code only logs an error and
        // leaves the current proxy type unchanged.
        if (provider == 1) {
            proxySettings.setProxyType(ProxyType.NO_PROXY);
        }
        else if (provider == 2) {
            proxySettings.setProxyType(ProxyType.HTTP);
        }
        else if (provider == 3) {
            proxySettings.setProxyType(ProxyType.SOCKS4);
        }
        else if (provider == 4) {
            proxySettings.setProxyType(ProxyType.SOCKS5);
        }
        else {
            log.error("Unknown provider type '"+provider+"' - defaulting to no proxy");
        }
    }

    /**
     * Get the transport provider being used. Normally we will talk to the
     * ssh port directly, but we may use a proxy. Returns 0 if the proxy
     * type is unknown.
     */
    public int getTransportProvider() {
        // Inverse of setTransportProvider; any other type maps to 0.
        ProxyType pt = proxySettings.getProxyType();
        if(pt.equals(ProxyType.NO_PROXY)) {
            return 1;
        }
        else if(pt.equals(ProxyType.HTTP)) {
            return 2;
        }
        else if(pt.equals(ProxyType.SOCKS4)) {
            return 3;
        }
        else if(pt.equals(ProxyType.SOCKS5)) {
            return 4;
        }
        else {
            return 0;
        }
    }

    // ----------------------------------------------------------- //
    // End Proxy methods
    // ----------------------------------------------------------- //

    /**
     * Checks if any timeout is set.
     *
     * @return a non-zero value if some timeout is specified
     */
    public int getTimeout() {
        return ssh.getTimeout();
    }

    /**
     * Sets socket timeout in milliseconds. Use 0 for no timeout.
     * A timeout of zero is interpreted as an infinite timeout.
     *
     * @param timeout timeout in milliseconds
     */
    public void setTimeout(int timeout) throws FTPException {
        // Must be set before connect. It applies to the current SshClient only, which quit and
        // quitImmediately replace.
        checkConnection(false);
        ssh.setSocketTimeout(timeout);
    }

    public boolean isRekeyEnabled() {
        return connProps.isRekeyEnabled();
    }
    public void setRekeyEnabled(boolean rekey) {
        connProps.setRekeyEnabled(rekey);
    }

    /**
     *  Connect to and logon to the remote server.
     *
     * @exception  IOException          if there was a network I/O error
     * @exception  FTPException          if there was an FTP protocol error
     */
    public void connect() throws IOException, FTPException {

        // scpClient is assigned last, and connected() tests only that field. Until this line the
        // client counts as not connected, even though the SSH session is already up.
        connectSSH();

        // create the SCP client wrapper
        scpClient = new ScpClient(ssh, true, null);
    }

    /**
     *  Connect to the remote server
     */
    protected void connectSSH() throws IOException, FTPException {

        // check we're not already connected
        checkConnection(false);

        // check connection properties initialised
        if (getRemoteHost() == null) {
            // Host and authenticator are checked before validateAlgorithms and before any socket
            // is opened.
            throw new SSHFTPException("Remote host not set.");
        }
        if (authenticator == null) {
            throw new SSHFTPException("No user authenticator set.  Invoke one of the setAuthentication() methods before calling connect().");
        }

        // we'll validate the algorithm lists before every connection -
        // in case the user has changed them
        validateAlgorithms();

        // connect
        log.debug("Connecting to " + connProps.getHost() + ":" + connProps.getPort());
        // The validator's host key verification runs during this handshake, before any credentials
        // are sent.
        ssh.connect(connProps, proxySettings, validator.getVerification());

        log.debug("Connected ok - authenticating");

        // authenticate with the primary authenticator
        int result = ssh.authenticate(authenticator);

        // on failure or partial success try the alternative authenticator
        if (retryAuthenticator != null && (result == AuthenticationProtocolState.FAILED ||
            result == AuthenticationProtocolState.PARTIAL)) {
            // Only failure or partial success triggers the retry. Its result replaces the
            // primary result entirely.
            log.info("Authentication " + AuthenticationProtocolState.toString(result)
                + " - trying alternative method");
                result = ssh.authenticate(retryAuthenticator);
        }

        if (result != AuthenticationProtocolState.COMPLETE) {
            // Any state other than complete is an error, whichever authenticator produced it.
            int timeout = ssh.getTimeout();
            ssh.disconnect();
            ssh = new SshClient();
            ssh.setSocketTimeout(timeout);
            throw new SSHFTPException("Could not authenticate SSH client: "
                                    + AuthenticationProtocolState.toString(result));
        }
    }


    /**
     * Execute a command on the SSH remote server. See
     * ssh documentation for more details.
     *
     * @param cmd  The command to execute
     * @return  The response from the server
     * @throws  IOException          If there was a network I/O error
     * @throws  FTPException          If there was an FTP protocol error, or
     *      the client has not yet connected to the server
     */
    public String executeCommand(String cmd)
            throws FTPException, IOException {
        checkConnection(true);

        // Each command gets its own session channel, which the finally block closes on every path.
        SessionChannelClient session = ssh.openSessionChannel();

        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The connector copies the command's stdout into baos; stderr is copied separately
            // below.
            IOStreamConnector output = new IOStreamConnector(session.getInputStream(), baos);

            ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            // the connector copies the error stream into stderr
            new IOStreamConnector(session.getStderrInputStream(), stderr);

            String msg;
            if (!session.executeCommand(cmd)) {
                msg = "Failed to execute command '" + cmd + "'";
                if(stderr.toString().length() > 0) {
                    msg += "(" + stderr.toString() + ")";
                }
                log.error(msg);
                throw new FTPException(msg);
            }

            // Waiting for state 4 ensures baos holds all of stdout before it is returned.
            try {

                // Wait until the output connector has received
                // EOF from the command
                output.getState().waitForState(4);

            }
            catch (InterruptedException ex) {
                msg = "Failed to read output of command '" + cmd + "' ("+stderr.toString().trim()+")";
                log.error(msg, ex);
                throw new IOException(msg);
            }

            // Any stderr output counts as failure even when the command also wrote stdout. A
            // command that prints only a warning to stderr throws FTPException with the trimmed
            // text, and its stdout is discarded.
            if(stderr.toString().length() > 0) {
                msg = "Failed to execute command '" + cmd + "' ("+ stderr.toString().trim() + ")";
                log.error(msg);
                throw new FTPException(msg);
            }

           // Return the output of the command
           return baos.toString();
        }
        finally {

            // Close the session
            session.close();
        }
    }

    /**
     * Checks a condition on the client's connection status, throwing an exception if
     * the condition fails.
     * @param expected indicates whether the caller expects the client to be connected to a server.
     * @throws FTPException if the expected connection condition doesn't hold.
     * <p/>
     * Any connection attributes/features that can only be set before the client connects should
     * call this method with an argument of <tt>false</tt>.  Any method that attempts to communicate over the
     * existing connection should call this method with an argument of <tt>true</tt>.
     */
    protected void checkConnection(boolean expected) throws FTPException {
        // "Connected" means scpClient is set, so a client whose SSH login succeeded but whose
        // connect did not finish still passes checkConnection(false).
        if(expected && !connected()) {
            throw new SSHFTPException("The SSH client has not yet connected to the server.  The requested action "+
                    "cannot be performed until after a connection has been established.");
        }
        else if(!expected && connected()) {
            throw new SSHFTPException("The SSH client has already been connected to the server.  The requested action"+
                    " must be performed before a connection is established.");
        }
    }
    
    /**
     * Checks if we've connected the SSH channel
     *
     * @return  true if the ssh client has connected, otherwise false.
     */
    public boolean connected() {
        return scpClient != null;
    }


    /**
     * Check that a remote filename has been supplied.
     *
     * @param remoteFile target filename
     * @throws FTPException
     */
    private void checkRemoteFilename(String remoteFile) throws FTPException {
        // Uploads need an explicit remote name; null is rejected before any transfer starts.
        if (remoteFile == null) {
            throw new FTPException("A remote filename must be supplied for this protocol (SFTP)");
        }
    }

    /**
     *  Transfer a file to the remote host
     *
     *@param  localFile                 The local file
     *@param  remoteFile                The remote file
     *@return                           The name used
     *@exception  IOException           If a network I/O error occurred
     *@exception  FTPException           If an FTP protocol error occurred, or
     *      the client has not yet connected to the server
     */
    public String put(String localFile, String remoteFile)
        throws IOException, FTPException {
        checkConnection(true);
        checkRemoteFilename(remoteFile);
        scpClient.put(localFile, remoteFile, false);
        // Counters rise only after the transfer returns without throwing.
        uploadCount++;
        return remoteFile;
    }

    /**
     *  Transfer a file from the remote host.
     *
     *@param  localPath                 If this points to a directory, the file
     *      will be added to the end of the path. Otherwise, it is used to
     *      denote the filename saved to
     *@param  remoteFile                The remote file
     *@exception  IOException           If a network I/O error occurred
     *@exception  FTPException           If an FTP protocol error occurred, or
     *      the client has not yet connected to the server
     */
    public void get(String localPath, String remoteFile)
        throws IOException, FTPException  {
        checkConnection(true);

        // If localPath is an existing directory, the remote name is appended. "/tmp" with
        // "data.csv" becomes "/tmp/data.csv" on Unix, and a remote "dir/a.txt" becomes
        // "/tmp/dir/a.txt".
        if((new File(localPath)).isDirectory()) {
            localPath += File.separator + remoteFile;
            log.debug("Setting local path to "+localPath);
        }

        scpClient.get(localPath, remoteFile, false);
        downloadCount++;
    }

    /**
     *  Disconnect from the server cleanly
     *
     *@exception  IOException           If a network I/O error occurred
     *@exception  FTPException           If an FTP protocol error occurred, or
     *      the client has not yet connected to the server
     */
    public void quit() throws IOException, FTPException {
        checkConnection(true);
        // scpClient is cleared before disconnecting, so connected() reports false even if
        // disconnect throws.
        scpClient = null;
        ssh.disconnect();
        // A fresh SshClient lets this object reconnect. Settings applied to the old one, such as
        // the socket timeout, are not carried over.
        ssh = new SshClient();
    }

    /**
     * Disconnect from the server immediately
     * @exception  IOException           If a network I/O error occurred
     */
    public void quitImmediately() throws IOException, FTPException {
        // No connection check, so this can be called in any state, including after a failed or
        // partial connect.
        scpClient = null;
        ssh.close();
        ssh = new SshClient();
    }
    
    /**
     * Returns a string of the form, "[SCP,remoteHost,port,id]"
     *
     * @return   The string
     */
    public String toString() {
        // With no id set, this gives e.g. "[SCP,myhost,22,null]".
        StringBuffer buf = new StringBuffer("[");
        String type = "SCP";
        buf.append(type).append(",").append(getRemoteHost());
        buf.append(",").append(getRemotePort()).append(",").append(getId()).append("]");
        return buf.toString();
    }
}
