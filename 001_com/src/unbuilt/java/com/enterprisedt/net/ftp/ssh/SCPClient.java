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
import com.enterprisedt.net.j2ssh.transport.AlgorithmNotSupportedException;
import com.enterprisedt.net.j2ssh.transport.kex.KeyExchangeException;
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
import java.util.ArrayList;
import java.util.List;

/**
 *  SCP client built on top of an SSH connection. Supports uploading
 *  and downloading files and executing remote commands.
 */
public class SCPClient {

	/**
	 * Log stream
	 */
    private static Logger log = Logger.getLogger("SCPClient");

    /**
     * The SSH server port by default
     */
    public static final int DEFAULT_PORT = 22;

	/**
	 * SshClient
	 */
    protected SshClient ssh = new SshClient();
    
    /**
     * Secure copy client
     */
    private ScpClient scpClient;
    
    /**
     * Client-server connection information
     */
    protected SshConnectionProperties connProps = new SshConnectionProperties();
    
    /**
     * Performs additional key verification
     */
    protected SSHFTPValidator validator = new SSHFTPValidator();	
    
	/**
	 * Authentication method
	 */
    protected SshAuthenticationClient authenticator = null;	
    
	/**
	 * Retry authentication method
	 */
    protected SshAuthenticationClient retryAuthenticator = null;	
    
    /**
     * Identifier for this client
     */
    protected String id;
     
    /**
     * Count of files downloaded
     */
    protected int downloadCount = 0;
    
    /**
     * Incremented only by put(), after the transfer returns.
     */
    protected int uploadCount = 0;
    
    protected int deleteCount = 0;
    
    /**
     * List of products this license is valid for
     */
    private final EDTProduct[] licenseProducts = {EDTProduct.EDTFTPJ_PRO, EDTProduct.INTEGRAL_FTP};

    /**
     * Required License object
     */
    protected LicensePropertiesBase license;
    
    /**
     * Proxy settings
     */
    protected ProxySettings proxySettings = new ProxySettings();
    
	/**
	 * Filled lazily by getHostPublicKey(String, int). Access is unsynchronized, so racing threads
	 * may each resolve it and store the same Class.
	 */
	static Class scpClientClass;    

    /**
     * Construct the client and check the license.
     */
    public SCPClient() {
        // create the license object - read in license file
        // and make sure the license is valid
        license = LicensePropertiesFactory.createLicenseProperties();
        // Runs for every instance, including the temporary one built by getHostPublicKey(String,
        // int).
        license.checkLicence(licenseProducts);

        // output some info to the logs
        log.debug(VersionDetails.report(this));
        
        // default port
        connProps.setPort(DEFAULT_PORT);
    }
           
    /**
     * Sets the connection properties. The connection properties
     * can also be set via calls to {@link #setRemoteHost(String)} 
     * and {@link #setRemotePort(int)}
     * 
     * @param connProps Not <code>null<code>
     * @see #getConnectionProperties()
     */
    public void setConnectionProperties(SshConnectionProperties connProps) {
        // No connection-state check is made. The new object replaces the one that got default port
        // 22 in the constructor, so its own port is used.
        this.connProps = connProps;
    }
    
    /**
     * Get the connection properties. Use with care.
     * 
     * @return the connection properties
     * @see #setConnectionProperties(SshConnectionProperties)
     */
    public SshConnectionProperties getConnectionProperties() {
        return this.connProps;
    }
    
    /**
     * Getter for id
     *
     * @return id
     */
    public String getId() {
        return id;
    }

    /**
     * Setter for id
     *
     * @param id String
     */
    public void setId(String id) {
        this.id = id;
    }    

    /**
     * Get operating system type
     *
     * @throws FTPException
     * @throws IOException
     * @return String holding OS type
     */
    public String system() throws FTPException, IOException {
        // Only valid after connect() has completed.
        checkConnection(true);
    	return ssh.getServerId();
    }
    
    /**
     * Returns the number of files downloaded. If the method
     * <code>resetDownloadCount()</code> is called, this
     * counter is reset to zero.  
     * @see #resetDownloadCount()
     */
    public int getDownloadCount() {
        return downloadCount;
    }
    
    /**
     * Resets the count of the number of files downloaded to zero. 
     * @see #getDownloadCount()
     */
    public void resetDownloadCount() {
        downloadCount = 0;
    }
    
    /**
     * Returns the number of files uploaded. If the method
     * <code>resetUploadCount()</code> is called, this
     * counter is reset to zero.  
     * @see #resetUploadCount()
     */
    public int getUploadCount() {
        return uploadCount;
    }
    
    /**
     * Resets the count of the number of files uploaded to zero. 
     * @see #getUploadCount()
     */
    public void resetUploadCount() 
    {
        uploadCount = 0;
    }

    /**
     * Returns the number of files deleted. If the method
     * <code>resetDeleteCount()</code> is called, this
     * counter is reset to zero.  
     * @see #resetDeleteCount()
     */    
    public int getDeleteCount() {
        return deleteCount;
    }
    
    /**
     * Resets the delete count to zero
     */    
    public void resetDeleteCount() 
    {
        deleteCount = 0;
    }
        
    /**
     * Get the interface used to perform additional validation of the
     * server public key.
     */
    public SSHFTPValidator getValidator()
    {
        return validator;
    }
    
    /**
     * Sets the validator for extra checks on the server's public key
     * beyond the built-in checking
     */
    public void setValidator(SSHFTPValidator validator) throws FTPException
    {
        // Only allowed before connecting. Null is rejected with NullPointerException rather than
        // FTPException.
        checkConnection(false);
    	if (validator != null)
    		this.validator = validator;
    	else
    		throw new NullPointerException("Cannot set SSHFTPValidator to null"); 
    }
    
    /**
     * Utility method that connects to the host (on port 22), runs the
     * key exchange protocol and returns the host's public key. The
     * connection is closed without authentication.
     * 
     * @param 	remoteHost	the host to connect to (port 22)
     * @return	the host public key
     */
    public static SSHFTPPublicKey getHostPublicKey(String remoteHost) throws FTPException
    {
    	return getHostPublicKey(remoteHost, DEFAULT_PORT);
    }
    
    /**
     * Utility method that connects to the host, runs the
     * key exchange protocol and returns the host's public key. The
     * connection is closed without authentication.
     * 
     * @param 	remoteHost	the host to connect to
     * @param 	remotePort	the port to connect to
     * @return	the host public key
     */
    public static SSHFTPPublicKey getHostPublicKey(String remoteHost, int remotePort) throws FTPException
    {
    	// create a client
    	SCPClient client = new SCPClient();
    	
    	// set the connection details
    	client.setRemoteHost(remoteHost);
    	client.setRemotePort(remotePort);

    	// bogus authentication (expected to fail)
    	client.setAuthentication("", "");
    	
    	// connection process (failure is expected)
    	try
    	{
    		client.connect();
    	}
    	catch (Exception ex)
    	{
		 // Any exception is swallowed here. The key returned below is whatever the validator
		 // recorded during key exchange, so a failure before that point shows up only in the
		 // returned value. The logger class is resolved once and cached in scpClientClass.
		 Logger.getLogger(scpClientClass!=null?scpClientClass:(scpClientClass=classForName("com.enterprisedt.net.ftp.ssh.SCPClient"))).debug("Expected exception", ex);
    	}
    	finally
    	{
    		try
    		{
    			client.quitImmediately();
    		}
    		catch (Exception ex)
    		{
    			log.debug("Failed to close connection", ex);
    		}
    	}
    	
    	// get the public key from the validator
    	return client.getValidator().getHostPublicKey();
    }
    
    /**
     * Return the host-key used in the key-exchange process.
     * 
     * @return	the SSHFTPPublicKey
     */
    public SSHFTPPublicKey getHostPublicKey()
    {
    	return validator.getHostPublicKey();
    }
            
    /**
     * Sets the username and password used to authenticate
     * the connection.
     * @param userName The username
     * @param password The password
     * @throws FTPException
     */
    public void setAuthentication(String userName, String password)
    	throws FTPException
    {
    	setAuthentication(userName, password, (PasswordChanger) null);
    }

    /**
     * Sets the username and password used to authenticate
     * the connection, plus an object to prompt the user for a
     * new password when the old one expires.
     * @param userName The username
     * @param password The password
     * @param pwdChanger
     * @throws FTPException
     */
    public void setAuthentication(String userName, String password, PasswordChanger pwdChanger)
    	throws FTPException
    {
        // Credentials can only be replaced before connecting.
        checkConnection(false);

        PasswordAuthenticationClient pwd = new PasswordAuthenticationClient();
        pwd.setUsername(userName);
        pwd.setPassword(password);
        pwd.setPasswordChangePrompt(pwdChanger);
        authenticator = pwd;
        
        // Keyboard-interactive with the same password is kept as the retry. It is used once if
        // password authentication ends failed or partial.
        KBIAuthenticationClient kbi = new KBIAuthenticationClient();
        kbi.setUsername(userName);
        SSHAuthPrompt[] prompts = new SSHAuthPrompt[1];
        prompts[0] = new SSHPasswordPrompt(password);
        kbi.setKBIRequestHandler(new PromptKBIRequestHandler(prompts));
        retryAuthenticator = kbi;
    }
    
    /**
     * Sets the username, old password, and new password used to authenticate
     * the connection.
     * 
     * @param userName	the username
     * @param oldPassword	the old password
     * @param newPassword	the new password
     * @throws FTPException
     */
    public void setAuthenticationChangePassword(String userName, String oldPassword, String newPassword)
    	throws FTPException
    {
        checkConnection(false);

        PasswordAuthenticationClient pwd = new PasswordAuthenticationClient();
        pwd.setUsername(userName);
        pwd.setPassword(oldPassword);
        pwd.setNewPassword(newPassword);
        // retryAuthenticator is left as it was, so a retry set by an earlier setAuthentication
        // call still applies after this one.
        authenticator = pwd;
    }
    
    /**
     * Sets the username and keyboard-interactive prompts used to authenticate
     * the connection.
     * @param user The username
     * @param prompts The prompts to answer
     * @throws FTPException
     */
    public void setAuthentication(String user, SSHAuthPrompt[] prompts)
    	throws FTPException
    {
        checkConnection(false);

    	retryAuthenticator = null;
        KBIAuthenticationClient kbi = new KBIAuthenticationClient();
        kbi.setUsername(user);
        kbi.setKBIRequestHandler(new PromptKBIRequestHandler(prompts));
        authenticator = kbi;
        // The same keyboard-interactive client is also the retry, so a failed or partial first
        // attempt is repeated once with the same prompts.
        retryAuthenticator = kbi;
    }
    
    /**
     * Sets the key and password information used to authenticate
     * the connection.  This version sets the key file from a named file.
     * @param keyFileName	the name of the key file
     * @param userName	the username
     * @param keyFilePassphrase	the passphrase for the key file, or <code>null</code>
     * if the key file is not protected by passphrase  
     * @throws FTPException
     */
    public void setAuthentication(String keyFileName, String userName, String keyFilePassphrase)
    	throws IOException, FTPException
    {
    	InputStream inStr = null;
    	try
    	{
    		inStr = new FileInputStream(keyFileName);
    		setAuthentication(inStr, userName, keyFilePassphrase);
    	}
    	finally
    	{
    		// The stream is closed even when parsing or the passphrase check throws.
    		if (inStr != null)
    			inStr.close();
    	}
    }
    
    /**
     * Sets the key and password information used to authenticate
     * the connection.  This version sets the key file from an InputStream.
     * @param inStr	the private key
     * @param userName	the username
     * @param keyFilePassphrase	the passphrase for the key file, or <code>null</code>
     * if the key file is not protected by passphrase  
     * @throws FTPException
     */
    public void setAuthentication(InputStream inStr, String userName, String keyFilePassphrase)
    	throws IOException, FTPException
    {
        checkConnection(false);
    	// Public-key setup always clears any retry. Overloads that want a password fallback set it
    	// after calling this method.
    	retryAuthenticator = null;
        PublicKeyAuthenticationClient pubkeyAuth = new PublicKeyAuthenticationClient();
        pubkeyAuth.setUsername(userName);

        try
        {
            SshPrivateKeyFile pk = SshPrivateKeyFile.parse(inStr);

            if (pk.isPassphraseProtected()) 
            {
                // Checked before decoding, so a protected key without a passphrase fails with a
                // message naming the key file.
                if (keyFilePassphrase == null) 
                	throw new SSHFTPException(
                	"The key-file, "+ pk +", is passphrase protected.  Please supply a passphrase.");

                pubkeyAuth.setKey(pk.toPrivateKey(keyFilePassphrase));
            } 
            else 
            {
                pubkeyAuth.setKey(pk.toPrivateKey(null));
            }
        }       
        catch (IOException ex)
        {
        	// IOException and FTPException are rethrown unchanged. Only other exceptions reach the
        	// last handler and become IOException.
        	throw ex;
        }
        catch (FTPException ex)
        {
        	throw ex;
        }
        catch(Exception ex) 
        {
        	log.error("Failed to read key-file", ex);
            // Only the message of the original exception is carried here; the full exception is
            // logged just above.
            throw new IOException("Failed to read key-file: " + ex.getMessage());
        }
        
        // Set only when the key was read. On any exception above, the previous authenticator
        // remains while the retry has already been cleared.
        authenticator = pubkeyAuth;
    }
    
    /**
     * Sets the key and password information used to authenticate
     * the connection.  The password information set by this method
     * is used if the key authentication fails.
     * @param keyFileName	the name of the key file
     * @param userName	the username
     * @param keyFilePassphrase	the passphrase for the key file, or <code>null</code>
     * if the key file is not protected by passphrase  
     * @param userPassword	the password to use if key authentication fails
     * @throws FTPException
     */
    public void setAuthentication(String keyFileName, String userName, String keyFilePassphrase, String userPassword)
    	throws IOException, FTPException
    {
    	// Must run first, because it clears retryAuthenticator, which is then set to the password
    	// client.
    	setAuthentication(keyFileName, userName, keyFilePassphrase);
    	
        PasswordAuthenticationClient pwd = new PasswordAuthenticationClient();
        pwd.setUsername(userName);
        pwd.setPassword(userPassword);
    	retryAuthenticator = pwd;
    }
    
    /**
     * Sets the key and password information used to authenticate
     * the connection.  The method not tried first is used if the
     * first one fails.
     * @param keyFileName	the name of the key file
     * @param userName	the username
     * @param keyFilePassphrase	the passphrase for the key file, or <code>null</code>
     * if the key file is not protected by passphrase  
     * @param userPassword	the password for password authentication
     * @param publicKeyFirst	try public key before password?
     * @throws FTPException
     */
    public void setAuthentication(String keyFileName, String userName, String keyFilePassphrase, String userPassword,
    		boolean publicKeyFirst)
    	throws IOException, FTPException
    {
    	if (publicKeyFirst)
    	{
    		setAuthentication(keyFileName, userName, keyFilePassphrase, userPassword);
    	}
    	else
    	{
    		setAuthentication(keyFileName, userName, keyFilePassphrase);
    		
    		// Roles are swapped: the key client becomes the retry and password authentication is
    		// tried first.
    		retryAuthenticator = authenticator;
            PasswordAuthenticationClient pwd = new PasswordAuthenticationClient();
            pwd.setUsername(userName);
            pwd.setPassword(userPassword);
            authenticator = pwd;
    	}
    }
    
    /**
     * Checks that at least one algorithm of each type is enabled.
     * Algorithm types: 0 cipher, 1 compression, 2 key exchange, 3 key pair, 4 MAC.
     * 
     * @throws SSHFTPException if no algorithms enabled for any type
     */
    protected void validateAlgorithms() throws SSHFTPException
    {
       	// Run before connecting so an empty category fails here with a message naming it. Type
       	// codes 0 to 4 must match the switch statements below.
       	if (getEnabledAlgorithms(0).length == 0)
    	{
    		throw new SSHFTPException("No cipher algorithms enabled.");
    	}
       	if (getEnabledAlgorithms(1).length == 0)
    	{
    		throw new SSHFTPException("No compression algorithms enabled.");
    	}
       	if (getEnabledAlgorithms(2).length == 0)
    	{
    		throw new SSHFTPException("No key-exchange algorithms enabled.");
    	}
       	if (getEnabledAlgorithms(3).length == 0)
    	{
    		throw new SSHFTPException("No key-pair algorithms enabled.");
    	}
       	if (getEnabledAlgorithms(4).length == 0)
    	{
    		throw new SSHFTPException("No MAC algorithms enabled.");
    	}
    	log.info("SCPClient settings validated.");    	
    }
    
    /**
     * Gets all the enabled algorithms, of any category.
     * @return	An array of all enabled algorithms
     */
    public SSHFTPAlgorithm[] getEnabledAlgorithms()
    {
        // Categories are appended in type order 0 to 4. An empty result is possible after
        // disableAllAlgorithms().
        List l = new ArrayList();
        l.addAll(connProps.getCipherFactory().getEnabledCiphers());
        l.addAll(connProps.getCompressionFactory().getEnabledCompressions());
        l.addAll(connProps.getKeyExchangeFactory().getEnabledKeyExchanges());
        l.addAll(connProps.getKeyPairFactory().getEnabledKeyPairs());
        l.addAll(connProps.getHmacFactory().getEnabledMacs());        
        return toAlgorithms(l);
    }
    
    /**
     * Gets the <code>SSHFTPAlgorithm</code> objects corresponding to the enabled algorithms.
     * 
     * @param	algorithmType	the SSH algorithm type (cipher, compression, etc)
     * @return	A list of all enabled algorithms of the particular type
     * @throws SSHFTPException if <code>algorithmType</code> is invalid.
     * @see SSHFTPAlgorithm
     */
    public SSHFTPAlgorithm[] getEnabledAlgorithms(int algorithmType)
    	throws SSHFTPException
    {
    	// get the j2ssh list   	
    	List l = null;
    	// The codes 0 to 4 here must stay aligned with disableAllAlgorithms(int),
    	// setAlgorithmEnabled and isAlgorithmEnabled.
    	switch (algorithmType)
    	{
    		case 0 :
    			l = connProps.getCipherFactory().getEnabledCiphers();
    			break;
    		case 1 :
    			l = connProps.getCompressionFactory().getEnabledCompressions();
    			break;
    		case 2 :
    			l = connProps.getKeyExchangeFactory().getEnabledKeyExchanges();
    			break;
    		case 3 :
    			l = connProps.getKeyPairFactory().getEnabledKeyPairs();
    			break;
    		case 4 :
    			l = connProps.getHmacFactory().getEnabledMacs();
    			break;
    		default :
    			throw new SSHFTPException("No such algorithm type "+ algorithmType);	
    	}
    	return toAlgorithms(l);
    }
    
    /**
     * Translate a list of j2ssh algorithm names to our generic algorithm list.
     *  
     * @param   l   the j2ssh algorithm list
     * @return  our generic algorithm list
     */
    private SSHFTPAlgorithm[] toAlgorithms(List l)
    {
        SSHFTPAlgorithm[] algorithms = new SSHFTPAlgorithm[l.size()];
    	for (int i=0; i<l.size(); i++)
    	{
    		// Every entry must be a String name. A non-String raises ClassCastException and a null
    		// raises InternalError. An empty list gives an empty array.
    		String alg = (String)l.get(i);
    		if (alg == null)
    			throw new InternalError("Internal inconsistency getting algorithm " + alg); 
    		algorithms[i] = SSHFTPAlgorithm.getAlgorithm(alg);
    	}    
    	return algorithms;    	
    }
    
    /**
     * Disables all the algorithms of the given algorithm type
     *  
     * @param  algorithmType the SSH algorithm type (cipher, compression, etc)
     * @throws SSHFTPException if <code>algorithmType</code> is invalid.
     * @see SSHFTPAlgorithm
     */
    public void disableAllAlgorithms(int algorithmType)
    	throws SSHFTPException
    {
		log.debug("Disabling all algorithms of type "+ algorithmType);
		switch (algorithmType)
		{
			case 0 :
				connProps.getCipherFactory().disableAllCiphers();
				break;
			case 1:
				connProps.getCompressionFactory().disableAllCompressions();
				break;
			case 2:
				connProps.getKeyExchangeFactory().disableAllKeyExchanges();
				break;
			case 3:
				connProps.getKeyPairFactory().disableAllKeys();
				break;
			case 4:
				connProps.getHmacFactory().disableAllMacs();
				break;
			default :   		
				// An unknown type ends in InternalError here, not SSHFTPException.
				throw new InternalError("Internal inconsistency enabling algorithm type " + algorithmType); 
		}    	     	
    }
    
    /**
     * Disables all the algorithms. The server will not let you log in unless you enable
     * some more.
     */
    public void disableAllAlgorithms()
    {
		log.debug("Disabling all algorithms.");
		connProps.getCipherFactory().disableAllCiphers();
		connProps.getCompressionFactory().disableAllCompressions();
		connProps.getKeyExchangeFactory().disableAllKeyExchanges();
		connProps.getKeyPairFactory().disableAllKeys();
		connProps.getHmacFactory().disableAllMacs();
    }
    
    /**
     * Enables or disables the given algorithm
     * 
     * @param algorithm the algorithm
     * @param enable if true, the algorithm is enabled, if false it is disabled.
     */
    public void setAlgorithmEnabled(SSHFTPAlgorithm algorithm, boolean enable)
    {
		log.debug((enable?"Enabling ":"Disabling ") + algorithm);
    	try
    	{
			switch (algorithm.getType())
			{
				case 0 :
					connProps.getCipherFactory().setCipherEnabled(algorithm.getCode(), enable);
					break;
				case 1:
					connProps.getCompressionFactory().setCompressionEnabled(algorithm.getCode(), enable);
					break;
				case 2:
					connProps.getKeyExchangeFactory().setKeyExchangeEnabled(algorithm.getCode(), enable);
					break;
				case 3:
					connProps.getKeyPairFactory().setKeyEnabled(algorithm.getCode(), enable);
					break;
				case 4:
					connProps.getHmacFactory().setMacEnabled(algorithm.getCode(), enable);
					break;
				default :   		
					throw new InternalError("Internal inconsistency enabling algorithm (1) " + algorithm.getCode()); 
			}
    	}
		catch (AlgorithmNotSupportedException ex)
    	{
			// we assume anything we send through is supported
			throw new InternalError("Internal inconsistency enabling algorithm (2) " + algorithm.getCode());	
    	}
    }
    
    /**
     * Gets whether the given algorithm is enabled
     * 
     * @param	algorithm	the algorithm
     * @return	true if the algorithm is enabled, false if it is disabled.
     */
    public boolean isAlgorithmEnabled(SSHFTPAlgorithm algorithm)
    {
		switch (algorithm.getType())
		{
			case 0 :
				return connProps.getCipherFactory().isCipherEnabled(algorithm.getCode());
			case 1:
				return connProps.getCompressionFactory().isCompressionEnabled(algorithm.getCode());
			case 2:
				return connProps.getKeyExchangeFactory().isKeyExchangeEnabled(algorithm.getCode());
			case 3:
				return connProps.getKeyPairFactory().isKeyEnabled(algorithm.getCode());
			case 4:
				return connProps.getHmacFactory().isMacEnabled(algorithm.getCode());
			default :
				throw new InternalError("Internal inconsistency enabling algorithm (1) " + algorithm.getCode()); 
		}
    }    
    
    /**
     * Getter for remote host
     *
     * @return String holding the host name
     */
    public String getRemoteHost() {
        return connProps.getHost();
    }

    /**
     * Setter for remote host
     *
     * @param remoteHost Sets the remote host
     */
    public void setRemoteHost(String remoteHost) throws FTPException {
        checkConnection(false);
        connProps.setHost(remoteHost);
    }

    /**
     * Getter for remote port
     *
     * @return current remote port
     */
    public int getRemotePort() {
        return connProps.getPort();
    }

    /**
     * Setter for remote port
     *
     * @param port new port value
     */
    public void setRemotePort(int port) throws FTPException {
        checkConnection(false);
        connProps.setPort(port);
    }
    
    /**
     * Get the proxy settings. The returned ProxySettings
     * object is the actual one used in all connections.
     * Thus modifying the returned object will implicitly
     * modify as well.
     *
     * @return ProxySettings object
     */
    public ProxySettings getProxySettings() {
        return proxySettings;
    }

    /**
     * Sets the proxy parameters to be used. Note that
     * we assume all parameters are set correctly - in particular,
     * if a username or password is set, then this is correct.
     *
     * @param params ProxyParameters object
     */
    public void setProxyParams(ProxyParameters params) {
        // The proxy type is not set here; setTransportProvider() does that.
        proxySettings.setProxyAddress(params.getProxyHost());
        proxySettings.setProxyPort(params.getProxyPort());
        proxySettings.setProxyPassword(params.getProxyPassword());
        proxySettings.setProxyUserName(params.getProxyUsername());
    }

    /**
     * Sets the Transport Provider.
     * @param provider One of:<br>
     * <ul>
     * <li>1 - no proxy</li>
     * <li>2 - HTTP</li>
     * <li>3 - SOCKS4</li>
     * <li>4 - SOCKS5</li>
     * </ul>
     */
    public void setTransportProvider(int provider) {
        log.debug("setTransportProvider(" + provider + ")");
        // Values outside 1 to 4 are only logged, and the current proxy type stays unchanged.
        if (provider == 1) {
            proxySettings.setProxyType(ProxyType.NO_PROXY);
        } else if (provider == 2) {
            proxySettings.setProxyType(ProxyType.HTTP);
        } else if (provider == 3) {
            proxySettings.setProxyType(ProxyType.SOCKS4);
        } else if (provider == 4) {
            proxySettings.setProxyType(ProxyType.SOCKS5);
        } else {
            log.error("Unknown provider type '" + provider +
                    "' - defaulting to no proxy");
        }
    }

    /**
     * Determines the Transport Provider
     */
    public int getTransportProvider() {
        // Codes must mirror setTransportProvider(). Any other proxy type yields 0.
        ProxyType pt = proxySettings.getProxyType();
        if (pt.equals(ProxyType.NO_PROXY)) {
            return 1;
        } else if (pt.equals(ProxyType.HTTP)) {
            return 2;
        } else if (pt.equals(ProxyType.SOCKS4)) {
            return 3;
        }else if (pt.equals(ProxyType.SOCKS5)) {
            return 4;
        } else {
            return 0; // should never get here
        }
    }

    /**
     * Returns the timeout in milliseconds.
     */
    public int getTimeout() {
        return ssh.getTimeout();
    }

    /**
     * Sets the timeout in milliseconds.
     *
     * @param	timeout	the timeout in milliseconds
     */
    public void setTimeout(int timeout) throws FTPException {
        checkConnection(false);
        // Applied to the current SshClient only. quit() and quitImmediately() replace it with a
        // fresh one, so the timeout must be set again before reconnecting.
        ssh.setSocketTimeout(timeout);
    }

    /**
     * Get the network byte-buffer size for reading from and writing to. 
     */
    public int getNetworkBufferSize() {
    	return connProps.getNetworkBufferSize();
    }
    
    /**
     * Set the network byte-buffer size for reading from and writing to. 
     */
    public void setNetworkBufferSize(int networkBufferSize) {
    	// Kept in connProps, which survives quit(), so it carries over to the next connect().
    	connProps.setNetworkBufferSize(networkBufferSize);
    }

    /**
     * Returns <code>true</code> if session re-key is enabled.
     */
    public boolean isRekeyEnabled() {
        return connProps.isRekeyEnabled();
    }

    /**
     * Enable or disable session re-key
     */
    public void setRekeyEnabled(boolean enableRekey) {
        // Kept in connProps, so it persists across quit() and reconnects.
        connProps.setRekeyEnabled(enableRekey);
    }
    
    /**
     * Sets the kex limit in kB.
     * 
     * @param kilobytes	the limit in kB
     * @throws java.io.IOException
     */
    public void setRekeyTransferLimit(long kilobytes) throws java.io.IOException
    {
    	// No connection-state check is made. Like the timeout, this lives on the current
    	// SshClient, which quit() replaces.
    	ssh.setKexTransferLimit(kilobytes);
        log.info("Set rekex limit to "+ kilobytes +" kB");
    }
    
    /**
     * Performs the connection to the remote host, and authenticates
     * with the user identification supplied.
     *
     * @throws FTPException
     * @throws IOException
     */
    public void connect() throws IOException, FTPException {
    	connectSSH();						
		// Assigned only after connectSSH() returns normally, so a failed host check, key exchange
		// or authentication leaves the client counted as not connected.
		scpClient = new ScpClient(ssh, true, null);
    }
    
    /**
     * Just the SSH connect part of connect(). SCP will be layered over the top.
     *
     * @throws FTPException
     * @throws IOException
     */
    protected void connectSSH()
            throws IOException,  FTPException {
    	
    	try
    	{	checkConnection(false);

			// make sure we have set the remote host and authenticator
			if (getRemoteHost() == null) {
				// The port always has a value from the constructor, but the host must be set
				// explicitly.
				throw new SSHFTPException("Remote host not set.");
			}
			if (authenticator == null) {
				throw new SSHFTPException(
						"No user authenticator set.  Invoke one of the setAuthentication() "
								+ "methods before calling connect().");
			}
			
			// check that at least one of each type of algorithm is enabled
			validateAlgorithms();
			
			// open  new connection
			log.debug("Connecting to "+ connProps.getHost() +":"+ connProps.getPort());
			log.debug("Version: "+ VersionDetails.getVersionString());
			// The validator's host-key verification runs during key exchange. This is what lets
			// getHostPublicKey() report the key even when authentication then fails.
			ssh.connect(connProps, proxySettings, validator.getHostKeyVerification());
			log.debug("Connected ok - authenticating via "+ authenticator.toString());
	        int state;
			state = ssh.authenticate(authenticator);
			// states 2 and 3 (failed or partial) allow a retry; 4 means complete
			if(retryAuthenticator != null
			        && (state == 2
			            || state == 3))
			 {
			     log.info("Authentication "+ AuthenticationProtocolState.toString(state) + 
			    		 " - trying alternative method via "+ retryAuthenticator.toString());
			     // The retry runs at most once and its state replaces the first one, so only the
			     // retry's outcome is checked below.
			     state = ssh.authenticate(retryAuthenticator);
			  }
			  
			 // Any state other than complete after the optional retry ends the connect attempt,
			 // and scpClient stays null.
			 if (state != 4) {
			     throw new SSHFTPException(
			                "Could not authenticate SSH client: " +
			                AuthenticationProtocolState.toString(state));
			  }			
    	}
    	catch (KeyExchangeException ex)
    	{
      	   	// Key-exchange failures are rewrapped as SSHFTPKeyException so callers can tell them
      	   	// apart. Other IOExceptions and FTPExceptions pass through unchanged.
      	   	throw new SSHFTPKeyException(ex);    		
    	}
    }    
    
    /**
     * Executes a command on the remote server.
     * @param command The command to execute 
     */
    public String executeCommand(String command)
    	throws FTPException, IOException {
        checkConnection(true);
    	
    	// open a channel
    	SessionChannelClient session = ssh.openSessionChannel();
    	
    	// The finally block closes the session on every path, including the failures thrown below.
    	try
    	{
    		// Wrap the session InputStream in an IOStreamConnector
    		ByteArrayOutputStream os = new ByteArrayOutputStream();
    		IOStreamConnector stdout = new IOStreamConnector(session.getInputStream(), os);

    		// And the stderr as well
    		ByteArrayOutputStream erros = new ByteArrayOutputStream();
    		IOStreamConnector stderr = new IOStreamConnector(session.getStderrInputStream(), erros);
    		
    		// execute the command	
    		if (!session.executeCommand(command))
    		{  
    			String errstr = "Failed to execute command '" + command + "'";
    			// Any stderr already captured is appended to the message.
    			if (erros.toString().length() > 0) {
    			    errstr = errstr + "(" + erros.toString() + ")";
    			}
    			log.error(errstr);
    			throw new FTPException(errstr);
    		}	
    		
    		// wait for the stdout connector to reach state 4 before reading the exit code
    		try {
				// The wait is bounded by the SSH timeout. Only an interruption is turned into an
				// error, carrying the stderr read so far.
				stdout.getState().waitForState(4, ssh.getTimeout());
			} catch (InterruptedException e) {
    			String errstr = "Failed to read output of command '" + command + "' ("+ erros.toString().trim() +")";
    			log.error(errstr, e);
				throw new IOException(errstr);
			}
    			
    		// check the exit code
    		if (session.getExitCode()!=null && session.getExitCode().intValue() != 0) {
    			String errstr = "Failed to execute command '" + command + "'";
    			if (erros.toString().length() > 0) {
    			    errstr = errstr + " (" + erros.toString().trim() + ")";
    			}
    			log.error(errstr);
    			throw new FTPException(errstr);
    		}
    		
    		// Log any stderr. We have the command exit code so assume this is just warnings
    		if (erros.toString().length() > 0) {
    		    log.debug("stderr: "+ erros.toString());
    		}
    		
    		// Decoded with the platform default charset.
    		return os.toString();
    	}
    	finally
    	{
        	// close the session
    		session.close();

    	}
    }
    
    /**
     * Check whether we are in the correct state to use this method and throw exception
     * if not
     * 
     * @param shouldBeConnected should we be connected?
     * @throws FTPException if we are not in the expected connection state,
     * with a useful message.
     */
    protected void checkConnection(boolean shouldBeConnected) throws FTPException
    {	if (shouldBeConnected && !connected())
    		throw new SSHFTPException(
    				"The SSH client has not yet connected to the server.  The requested " +
    				"action cannot be performed until after a connection has been established.");
    	else if (!shouldBeConnected && connected())
    		throw new SSHFTPException(
    				"The SSH client has already been connected to the server.  The requested " +
    				"action must be performed before a connection is established.");
    }
    
    public boolean connected() {
		// Connection state is judged only by scpClient. connect() sets it last, and quit() and
		// quitImmediately() clear it first. The SSH link itself is not consulted, so setters stay
		// usable until connect() has fully completed.
		return scpClient != null;
	}
    
    /**
     * Utility to check input before calling methods that require a remote file.  
     */
    private void checkRemoteFilename(String remoteFilename)
    	throws FTPException
    {
    	if (remoteFilename == null)
    		throw new FTPException("A remote filename must be supplied for this protocol (SFTP)");
    }
    
    /**
     * Put a file onto the remote server.
     *
     * @param localPath path of local file, or single filename in current directory
     * @param remoteFile name to use for the file on the remote server
     * @throws IOException
     * @throws FTPException
     * @return The remote file name
     */
    public String put(String localPath, String remoteFile)
    	throws IOException, FTPException {
        checkConnection(true);
    	checkRemoteFilename(remoteFile);
    	scpClient.put(localPath, remoteFile, false);
        // Counted only after the transfer returns without an exception.
        uploadCount++;
        return remoteFile;
    }
    
    /**
     * Get a file from the remote server.
     *
     * @param localPath path of local file, or a local directory
     * @param remoteFile name of the file on the remote server
     * @throws IOException
     * @throws FTPException
     */
    public void get(String localPath, String remoteFile)
    	throws IOException, FTPException {
        checkConnection(true);
        // A directory target gets the remote name appended. For example, "/tmp" and "a.txt" give
        // "/tmp/a.txt" on Unix. For a remote name holding a path, only its last segment is appended.
        if (new File(localPath).isDirectory()) {
			localPath = localPath + File.separator + remoteFile.substring(remoteFile.lastIndexOf('/') + 1);
			log.debug("Setting local path to " + localPath);
		}
    	scpClient.get(localPath, remoteFile, false);
        // Counted only after the transfer returns without an exception.
        downloadCount++;
    }    
    
    /**
     * Port of FTP's QUIT
     */
    public void quit() throws IOException, FTPException {
    	// check connection state
        checkConnection(true);
        // Cleared before disconnecting so the client counts as not connected even if disconnect()
        // throws.
        scpClient = null;
    	
        // disconnect the client
        ssh.disconnect();
        
        // create clean client
        ssh = new SshClient();
    }
    
    /**
     * Port of FTP's QUIT that returns immediately.
     */
    public void quitImmediately() throws IOException, FTPException
    {
		// No state check is made, so this can be called whether or not connect() completed.
		scpClient = null;
    	
        // close the client
        ssh.close();
        
        // create clean client
        ssh = new SshClient();
    }
    
    /**
     * Print basic details
     *
     * @return String holding basic details
     */
    public String toString() {
        // With no id set the result reads like "[SCP,host,22,null]".
        StringBuffer buf = new StringBuffer("[");
        buf.append("SCP").append(",")
        	.append(getRemoteHost()).append(",")
            .append(getRemotePort()).append(",")
            .append(getId()).append("]");
        return buf.toString();
    }

	static Class classForName(String x) {
		try {
			return Class.forName(x);
		} catch (ClassNotFoundException ex) {
			// ClassNotFoundException becomes an unchecked NoClassDefFoundError with the original
			// as its cause, so callers need no try block.
			NoClassDefFoundError err = new NoClassDefFoundError();
			err.initCause(ex);
			throw err;
		}
	}    


}
