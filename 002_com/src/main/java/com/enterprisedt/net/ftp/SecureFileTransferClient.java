package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.async.ChangeDirectoryResult;
import com.enterprisedt.net.ftp.async.DownloadFileResult;
import com.enterprisedt.net.ftp.async.DownloadStreamResult;
import com.enterprisedt.net.ftp.async.ErrorListener;
import com.enterprisedt.net.ftp.async.ExistsResult;
import com.enterprisedt.net.ftp.async.SizeResult;
import com.enterprisedt.net.ftp.async.UploadByteArrayResult;
import com.enterprisedt.net.ftp.async.UploadFileResult;
import com.enterprisedt.net.ftp.async.UploadStreamResult;
import com.enterprisedt.net.ftp.async.internal.AsyncFileTransferClientImpl;
import com.enterprisedt.net.ftp.async.internal.SecureConnectionContext;
import com.enterprisedt.util.proxy.ProxySettings;

import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

/**
 * A client for transferring files to and from a remote server over FTP,
 * FTPS (explicit or implicit) or SFTP.  Each blocking operation is carried
 * out by the asynchronous implementation and waited for until it completes.<p>
 * 
 * A typical use is:
 * 
 * <pre>SecureFileTransferClient ftp = new SecureFileTransferClient();
 * ftp.setRemoteHost("ftp.example");
 * ftp.setUserName("user");
 * ftp.setPassword("password");
 * ftp.setProtocol(Protocol.SFTP);
 * ftp.connect();
 * 
 * FTPFile[] files = ftp.directoryList("/");</pre><p>
 * 
 * Transfer progress can be monitored by setting an {@link EventListener}.
 */
public class SecureFileTransferClient implements FileTransferClientInterface
{
    // async implementation
    protected AsyncFileTransferClientImpl asyncImpl;
    
    protected SecureConnectionContext masterContext;

    protected HashMap activeTransferTasks = new HashMap();
    protected EventListener eventListener;

    protected MultipleTransferSettings multiSettings;

    /**
	 * Proxy settings used by the connection context.
	 */
    protected ProxySettings proxySettings = new ProxySettings();
    protected AdvancedFTPSettings advancedFTPSettings;
    protected AdvancedGeneralSettings advancedSettings;
    protected AdvancedSSLSettings advancedSSLSettings;
    protected AdvancedSSHSettings advancedSSHSettings;
    protected FileStatistics statistics;
    
    public SecureFileTransferClient(int poolSize, int queueSize)
    {
        // Every settings group below wraps this same context, so a change made through any of them
        // is seen by the connections the async implementation opens.
        masterContext = new SecureConnectionContext();
        multiSettings = new MultipleTransferSettings(masterContext);
        advancedFTPSettings = new AdvancedFTPSettings(masterContext);
        advancedSettings = new AdvancedGeneralSettings(masterContext);
        advancedSSLSettings = new AdvancedSSLSettings(masterContext);
        advancedSSHSettings = new AdvancedSSHSettings(masterContext);
        statistics = new FileStatistics();
        
        // proxySettings is assigned by its field initializer before this constructor body runs, so
        // it is never null here. getProxySettings returns this same object.
        masterContext.setProxySettings(proxySettings);

        // Created last, so it receives a context that already has the proxy settings attached.
        // poolSize and queueSize are passed straight through.
        asyncImpl = new AsyncFileTransferClientImpl(masterContext, poolSize, queueSize);
    }
    
    /**
     * Initializes a new instance of the SecureFileTransferClient object.
     */
    public SecureFileTransferClient()
    {
        // Same setup as the pooled constructor, except that the async implementation is built with
        // its own default sizing.
        masterContext = new SecureConnectionContext();
        multiSettings = new MultipleTransferSettings(masterContext);
        advancedFTPSettings = new AdvancedFTPSettings(masterContext);
        advancedSettings = new AdvancedGeneralSettings(masterContext);
        advancedSSLSettings = new AdvancedSSLSettings(masterContext);
        advancedSSHSettings = new AdvancedSSHSettings(masterContext);
        statistics = new FileStatistics();
        
        masterContext.setProxySettings(proxySettings);

        // Created after the context is fully set up, as in the other constructor.
        asyncImpl = new AsyncFileTransferClientImpl(masterContext);
    }


 	/**
 	 * Throws if the client is not connected when a connection is required,
 	 * or is already connected when the action must happen before connecting.
 	 */
 	protected void checkConnection(boolean connectIsInvalid) throws FTPException
 	{
        // check inappropriateness
        if (connectIsInvalid && !isConnected())
        {
            // connectIsInvalid == true means the action needs a live connection.
            throw new FTPException("The file transfer client has not yet connected to the server.  The requested action cannot be performed until after a connection has been established.");
        }
        
        // check inappropriateness
        if (!connectIsInvalid && isConnected())
        {
            // connectIsInvalid == false means the action is a pre-connection setting. Every setter
            // that calls checkConnection(false) is therefore rejected after connect().
            throw new FTPException("The file transfer client has already been connected to the server.  The requested action must be performed before a connection is established.");
        }  
 	}

 	/**
 	 * Apply a URL protocol to an existing client.
 	 * 
	 * @param protocol The protocol to apply, a protocol string with no ":", "//", or location. 
	 * @param url The URL location information. 
 	 * @param client The file transfer client to update.
 	 */
 	private static void applyUrlProtocol(String protocol, URL url, SecureFileTransferClient client) throws FTPException, MalformedURLException, IOException
 	{
 	    // apply settings
 	    if (protocol.equals("ftp"))
 	    {	
 	        // Several scheme spellings map to each FTPS mode. Anything not listed here ends in
 	        // MalformedURLException.
 	        client.setProtocol(Protocol.FTP);
 	    }
 	    else if (protocol.equals("ftps") || protocol.equals("ftpes") || protocol.equals("ftpse"))
 	    {	
 	        client.setProtocol(Protocol.FTPS_EXPLICIT);
 	    }
 	    else if (protocol.equals("ftpis") || protocol.equals("ftpsi"))
 	    {	
 	        client.setProtocol(Protocol.FTPS_IMPLICIT);
 	    }
 	    else if (protocol.equals("sftp"))
 	    {	
 	        client.setProtocol(Protocol.SFTP);
 	    }
 	    else
 	    {
 	        throw new MalformedURLException("Unsupported protocol: " + url.getProtocol());
 	    }

		// Called only after the protocol is set, so the remaining URL details are applied to a
		// client whose protocol is already chosen.
		FileTransferClient.prepareURLTransfer(url, client);
 	}

 	/**
 	 * Extract a URL protocol from a URL string.
 	 * 
 	 * @param url Must contain a ':' or an exception will be thrown.
 	 * @return The text before the first ':'.
 	 */
 	private static String extractUrlProtocol(String url) throws MalformedURLException
 	{
 	    int i = url.indexOf(':');
 	    if (i < 0)
 	    {
 	        throw new MalformedURLException("No protocol specified");
 	    }
 	    return url.substring(0, i);
 	}
 	
 	/**
 	 * Convert a URL with any protocol to FTP.
 	 * 
 	 * @param url Must start with a protocol.
 	 * @return A URL string with the protocol replaced with ftp.
 	 */
 	private static String toFtpUrl(String url) throws MalformedURLException
 	{
 	    int i = url.indexOf(':');
 	    if (i < 0)
 	    {
 	        throw new MalformedURLException("No protocol specified");
 	    }
 	    return "ftp" + url.substring(i);
 	}
 	
    /**
     * Gets name of the remote server.
     *
     *  @returns A string specifying the remote server.
     */
    public String getRemoteHost()
    {
        return masterContext.getRemoteHost();
    }
    /**
     * Sets name of the remote host.
     * @param remoteHost A string specifying the remote server name.
     * @exception FTPException Thrown if the value is set after a connection has already been established.
     */
    public void setRemoteHost(String remoteHost) throws FTPException
    {
        checkConnection(false);
        masterContext.setRemoteHost(remoteHost);
    }
    /**
     * Gets the protocol which this class is using to transmit/receive files.
     *
     * @returns The protocol which the file transfer client is using to transmit and receive files.
     */
    public Protocol getProtocol()
    {
        return masterContext.getProtocol();
    }
    /**
     * Sets the protocol which this class is using to transmit/receive files.
     *
     *@param protocol The protocol which the file transfer client is using to transmit and receive files.
     *@exception FTPException Thrown if the value is set after a connection has already been established.
     */
    public void setProtocol(Protocol protocol) throws FTPException
    {
    	checkConnection(false);
        masterContext.setProtocol(protocol);
    }
    /**
     * Gets the proxy settings used when connecting to the server.
     */
    public ProxySettings getProxySettings()
    {
        return proxySettings;
    }
    /**
     * Gets the timeout used for connections to the server.
     * 
     * @returns The timeout for connecting to server, in milliseconds.
     */
    public int getTimeout()
    {
        return masterContext.getTimeout();
    }
    /**
     * Sets timeout in milliseconds for connection to the server.
     *
     * @param timeout The timeout for connecting to a server, in milliseconds. 
     * @exception FTPException Thrown if the property is set after a connection has already been established.
     */
    public void setTimeout(int timeout) throws FTPException
    {
        checkConnection(false);
        masterContext.setTimeout(timeout);
    }
    /**
     * Gets the remote port.
     *
     * @returns The remote port number.
     */
    public int getRemotePort()
    {
        return masterContext.getRemotePort();
    }
    /**
     * Sets the remote port number.
     *
     * @param remotePort the remote port number. 
     * @exception FTPException Thrown if the value is set after a connection has already been established.
     */
    public void setRemotePort(int remotePort) throws FTPException
    {
        checkConnection(false);
        masterContext.setRemotePort(remotePort);
    }
    /**
     * Sets the transfer type.
     *
     * @param type The transfer type, either binary or ASCII
     */
    public void setContentType(FTPTransferType type) throws IOException, FTPException
    {
        masterContext.setContentType(type);
    }
    /**
     * Gets the transfer type.
     *
     * @returns The transfer type, either binary or ASCII
     */
    public FTPTransferType getContentType()
    {
        return masterContext.getContentType();
    }
    /**
     * Whether to attempt to determine the content type of each file using the extension.
     * 
     * @param detect Whether to attempt to determine the content type of each file using the extension.
     */
    public void setDetectContentType(boolean detect)
    {
        masterContext.setDetectContentType(detect);
    }
    /**
     * Whether to attempt to determine the content type of each file using the extension.
     *  
     *  @return Whether to attempt to determine the content type of each file using the extension.
     */
    public boolean isDetectContentType()
    {
        return masterContext.getDetectContentType();
    }
    /**
     * Sets user name for connecting to the server.
     *
     * @param userName The username for connecting to the server.
     * @exception FTPException Thrown if the value is set after a connection has already been established.
     */
    public void setUserName(String userName) throws FTPException
    {
        checkConnection(false);
        masterContext.setUserName(userName);
    }
    /**
     * Gets password for connecting to the server.
     *
     * @returns The password for connecting to the server.
     */
    public String getPassword()
    {
        return masterContext.getPassword();
    }
    /**
     * Sets password for connecting to the server.
     *
     * @param password The password for connecting to the server.
     * @exception FTPException Thrown if the value is set after a connection has already been established.
     */
    public void setPassword(String password) throws FTPException
    {
        checkConnection(false);
        masterContext.setPassword(password);
    }
    /**
     * Gets user name or username for connecting to the server.
     *
     * @returns The username for connecting to the server.
     */
    public String getUserName()
    {
        return masterContext.getUserName();
    }
    /**
     * Sets the maximum transfer rate.
     * 
     * @param maxRate the maximum transfer rate  
     */
    public void setMaxTransferRate(int maxRate)
    {
       masterContext.setMaxTransferRate(maxRate);
    }
    
    /**
     * Gets the maximum transfer rate.
     * 
     * @return the maximum transfer rate
     */
    public int getMaxTransferRate()
    {
        return masterContext.getMaxTransferRate();
    }
    
    /**
     * Flag to enable transfer integrity checks.  If this is set true, transfers
     * verify that the amount of data transferred matches what was expected.
     * 
     * @return true if integrity checks are to be supported.
     */
    public boolean isTransferIntegrityCheck()
    {
        return masterContext.isTransferIntegrityCheck();
    }


    /**
     * Enable transfer integrity checks.  If this is set true, transfers
     * verify that the amount of data transferred matches what was expected.
     *
     * @param transferIntegrityCheck The setting for whether to enable transfer integrity checks.
     */
    public void setTransferIntegrityCheck(boolean transferIntegrityCheck)
    {
        masterContext.setTransferIntegrityCheck(transferIntegrityCheck);
    }
    
    /**
     * Flag to enable compression where the connection supports it.
     * 
     * @return true if compression is to be used if possible.
     */
    public boolean isCompressionPreferred()
    {
        return masterContext.isCompressionPreferred();
    }


    /**
     * Enable compression where the connection supports it.
     * 
     * @param preferCompression if compression is to be used if possible.
     */
    public void setCompressionPreferred(boolean preferCompression)
    {
        masterContext.setCompressionPreferred(preferCompression);
    }
    
    /**
     * Returns a group of advanced settings which apply only when using FTP or FTPS
     * protocols.
     * @return The group of advanced FTP settings.  
     */
    public AdvancedFTPSettings getAdvancedFTPSettings()
    {
        return advancedFTPSettings;
    }
    
    /**
     * Returns a group of general advanced settings across all protocols.
     * @return The group of advanced settings.  
     */
    public AdvancedGeneralSettings getAdvancedSettings()
    {
        return advancedSettings;
    }

    /**
     * Returns a group of advanced settings which apply only when using FTPS
     * protocols.
     * 
     * @return The group of advanced settings.  
     */
    public AdvancedSSLSettings getAdvancedSSLSettings()
    {
        return advancedSSLSettings;
    }

    /**
     * Returns a group of advanced settings which apply only when using SFTP
     * protocol.
     * 
     * @return The group of advanced settings.  
     */
    public AdvancedSSHSettings getAdvancedSSHSettings()
    {
        return advancedSSHSettings;
    }
    
    /**
     * Returns a group of settings with respect to multiple files settings.
     * 
     * @return The group of settings.  
     */
    public MultipleTransferSettings getMultipleTransferSettings()
    {
        return multiSettings;
    }
    
    /**
     * Should the server be validated?
     * 
     * @return Whether to validate FTPS and SFTP servers.
     */
    public boolean isServerValidationEnabled()
    {
        return masterContext.isServerValidationEnabled();
    }
    
    /**
     * Sets whether the server certificate or public key is to be validated.
     * @param serverValidationEnabled   True if server validation is enabled; false otherwise.  
     * @throws FTPException Thrown if the value is set after an FTP connection has been established.
     */
    public synchronized void setServerValidationEnabled(boolean serverValidationEnabled) throws FTPException
    {
        checkConnection(false);
        masterContext.setServerValidationEnabled(serverValidationEnabled);
    }
    
    /**
     * Loads a file used for checking server identity over FTPS.
     * Automatically enables server validation.
     * 
     * @param fileName  The certificate file containing the FTPS server certificate.
     * @throws IOException 
     * @throws FileNotFoundException 
     * @throws FTPException if the value is set after a connection has been established.
     */
    public void loadSSLServerValidation(String fileName) throws FileNotFoundException, IOException, FTPException
    {
        checkConnection(false);
        // Server validation is switched on only if loading the file returned without throwing. A
        // failed load leaves the flag as it was.
        masterContext.loadSSLServerValidation(fileName);
        masterContext.setServerValidationEnabled(true);
    }

    /**
     * Loads a file used for checking server identity over SFTP.
     * Automatically enables server validation.
     * 
     * @param fileName  The file containing the SFTP server public key.
     * @throws IOException 
     * @throws FileNotFoundException 
     * @throws FTPException if the value is set after a connection has been established.
     */
    public void loadSSHServerValidation(String fileName) throws FileNotFoundException, IOException, FTPException
    {
        checkConnection(false);
        // Server validation is switched on only if loading the key file returned without throwing.
        masterContext.loadSSHServerValidation(fileName);
        masterContext.setServerValidationEnabled(true);
    }


    /**
     * Gets value of IsConnected.
     *
     * @returns if the connection is established with remote host
     */
    public boolean isConnected()
    {
        return masterContext.isConnected();
    }
    /**
     * Gets the initial remote directory used when connecting.
     *  
     * @returns The initial remote directory.
     */
    public String getInitialRemoteDirectory()
    {
        return masterContext.getInitialRemoteDirectory();
    }
    /**
     * Sets the initial directory on the remote computer used when connecting.
     *
     * @param remoteDir the initial remote directory, specified as a string.
     * @exception FTPException Thrown if the value is set after a connection has already been established.
     */
    public void setInitialRemoteDirectory(String remoteDir) throws FTPException
    {
        checkConnection(false);
        masterContext.setInitialRemoteDirectory(remoteDir);
    }
    
    /**
     * Gets the current remote directory on the server.  This value is changed
     * by changing directories.
     * 
     * @return the current remote directory
     */
    public String getRemoteDirectory()
    {
        return masterContext.getRemoteDirectory();
    }

    
    /**
     * Sets the listener for notification during uploads and downloads.
     *
     * @param listener the listener for notification during uploads and downloads.
     */
    public void setEventListener(EventListener listener)
    {
        // The listener is kept here and also handed to the async implementation, which is where
        // the notifications are raised.
        this.eventListener = listener;
        asyncImpl.setEventListener(listener);
    }

    /**
     * Returns the statistics collected for this client.
     * 
     * @return The statistics for the client session.
     */
    public FileStatistics getStatistics()
    {
        // Returns the async implementation's statistics object, not the statistics field of this
        // class.
        return asyncImpl.getStatistics();
    }
    
    /**
     * Connect to the server.  The remote host property must be set.
     * 
     * @throws FTPException
     * @throws IOException
     */
    public void connect() throws FTPException, IOException
    {
        // Each blocking call starts the async operation with no callback or tag, then waits in
        // endAsync() for it to finish.
        asyncImpl.connectAsync(null, null, null).endAsync();
    }
    
    /**
     * Execute a supplied command on the server and return a string
     * representing the reply.
     *
     * @param command The command to execute on the server.
     * @return String representing the server reply.
     */
    public String executeCommand(String command) throws FTPException, IOException
    {
        return asyncImpl.executeCommandAsync(null, command, null, null).endAsync();
    }

    /**
     * Returns the FTP reply from the last FTP command issued.
     * @return The FTP reply from the last FTP command issued.
     */
	public FTPReply getLastReply()
	{
		return asyncImpl.getLastReply();
	}

    /**
     * Gets the system type of the connected server.
     * @returns String representing server type (i.e. UNIX, Windows, etc.)
	 */
    public String getSystemType() throws FTPException, IOException 
	{
        return asyncImpl.getSystemTypeAsync(null, null, null).endAsync();
	}
    
    /**
     * Gets a directory listing of names of the current working directory.
     *
     * @returns A string[] representing remote directory contents.
     */
    public String[] directoryNameList() throws FTPException, IOException
    {
        // An empty path lists the current remote directory. The listing is not recursive.
        return directoryNameList("", false);
    }

    /**
     * Gets a directory listing of file names from a specific path on the server.
     * 
     * @param remotePath    The path of the files to list.
     * @param recursive Whether the query should continue recursively.
     *
     * @returns A string[] representing remote directory contents.
     */
    public String[] directoryNameList(String remotePath, boolean recursive) throws FTPException, IOException
    {
        return asyncImpl.directoryNameListAsync(null, remotePath, recursive, null, null).endAsync();
    }
    
    /**
     * Gets a directory listing of the current working directory
     * as an array of FTPFile.
     *
     * @return An array of FTPFile representing remote directory contents.
     */
    public FTPFile[] directoryList() throws FTPException, IOException, ParseException
    {
        // An empty path lists the current remote directory.
        return directoryList("");
    }
    
    /**
     * Gets a directory listing of files from a specific path on the server.
     * 
     * @param remotePath    The path of the files to list.
     *      
     * @returns An array of FTPFile representing remote directory contents.
     */
    public FTPFile[] directoryList(String remotePath) throws FTPException, IOException
    {
        return asyncImpl.directoryListAsync(null,remotePath, null, null).endAsync();
    }
    

    /**
     * Downloads a file from the server to a byte array.
     *
     * @param remotePath Remote path of the target file to download.
     *
     * @returns Downloaded byte array.
     */
    public byte[] downloadByteArray(String remotePath) throws FTPException, IOException
    {
        return asyncImpl.downloadByteArrayAsync(null,remotePath, null, null).endAsync();
    }
    
    /**
     * Downloads a file from the server to a supplied local file, overwriting it.
     *
     * @param remotePath    The name of the file to download.
     * @param localPath     The location where the file is stored locally.
     */
    public void downloadFile(String remotePath, String localPath) throws FTPException, IOException
    {
    	// Uses the overwrite mode, so any existing local file is replaced.
    	this.downloadFile(remotePath, localPath, WriteMode.OVERWRITE);
    }

    /**
     * Downloads a file from the server to a supplied local file using a custom write mode.
     *
     * @param remotePath    The name of the file to download.
     * @param localPath     The location where the file is stored locally.
     * @param writeMode     The write mode, such as overwrite, append, etc.
     * @throws FTPTransferCancelledException if the transfer was cancelled.
     */
    public void downloadFile(String remotePath, String localPath, WriteMode writeMode) throws FTPException, IOException
    {
        DownloadFileResult result = asyncImpl.downloadFileAsync(null, remotePath, localPath, writeMode, null, null);
        // Wait for completion before checking the cancellation state, which is only final once the
        // transfer has ended.
        result.endAsync();
        
        // throw cancellation exception if required
        if (result.isCancelled())
        {
            // A cancelled transfer is reported as an exception rather than as a normal return.
            throw new FTPTransferCancelledException();
        }
    }

    /**
     * Returns an input stream for reading data from the server.
     *
     * @param  remotePath The remote file name of the data to download.
     *
     * @return An IO stream object.  Close the object before disconnecting from the server.
     */
    public FileTransferInputStream downloadStream(String remotePath) throws FTPException, IOException
    {
        DownloadStreamResult result = asyncImpl.downloadStreamAsync(null, remotePath, null, null);
        
        try
        {
            // Any failure while obtaining the stream, including unchecked ones, is rethrown as
            // FTPException carrying only the original message.
            return result.getInputStream();
        }
        catch (Throwable t)
        {
            throw new FTPException(t.getMessage());
        }
    }

    /**
     * Download a file from a URL.  
     *
     * @param urlText   The file as a URL to download.  The URL can be of FTP, FTPS, or SFTP protocols.
     * 
     * @return  An input stream for reading the file; closing it also closes the connection.
     */
    public static FileTransferInputStream downloadURLStream(String urlText) throws MalformedURLException, IOException, FTPException
    {
    	String protocol = extractUrlProtocol(urlText);
        // java.net.URL rejects schemes it has no handler for, so the text is rewritten to ftp
        // before parsing. The real scheme was captured on the previous line and is applied
        // separately.
        URL url = new URL(toFtpUrl(urlText));
    	SecureFileTransferClient client = new SecureFileTransferClient();

    	// Runs before connect(), because setProtocol and the other setters throw once the client
    	// is connected.
    	applyUrlProtocol(protocol, url, client);
        client.connect();
        
        // The client stays connected after this method returns. The wrapper stream owns it, and
        // closing the stream is what closes the connection. If the stream cannot be opened, the
        // client is disconnected here.
        try
        {
            return new ClientClosingInputStream(client.downloadStream(url.getPath()), client);
        }
        catch (Exception e)
        {
            client.disconnect();
            throw e;
        }
    }

    /**
     * Download a file from a URL to a local file.  
     *
     * @param  localPath The full path to a local file to store the file.
     * @param  urlText The file as a URL to download.  The URL can be of FTP, FTPS, or SFTP protocols.
     */
    public static void downloadURLFile(String localPath, String urlText) throws MalformedURLException, IOException, FTPException
    {
    	String protocol = extractUrlProtocol(urlText);
        URL url = new URL(toFtpUrl(urlText));
    	SecureFileTransferClient client = new SecureFileTransferClient();
    	
    	applyUrlProtocol(protocol, url, client);
        client.connect();
        try
        {
            // The finally block disconnects even if the download fails. If connect() itself
            // throws, no disconnect is attempted.
            client.downloadFile(url.getPath(), localPath);
        } 
        finally
        {
            client.disconnect();
        }
    }

    /**
     * Uploads a file to the server and returns the remote file name of the uploaded file using the overwrite mode.
     *
     * @param localPath    The path to the file to upload.
     * @param remotePath   The destination path for the file.
     *
     * @returns Remote file name of the uploaded file.
     */
    public String uploadFile(String localPath, String remotePath) throws FTPException, IOException
    {
    	// Uses the overwrite mode, so an existing remote file is replaced.
    	return uploadFile(localPath, remotePath, WriteMode.OVERWRITE);
    }

    /**
     * Uploads a file to the server and returns the remote file name of the 
     * uploaded file using a custom write mode.
     * 
     * @param localPath    The path to the file to upload.
     * @param remotePath   The destination path for the file.
     * @param writeMode    The write mode, such as overwrite, append, etc.
     * 
     * @return Remote file name of the uploaded file.
     */
    public String uploadFile(String localPath, String remotePath, WriteMode writeMode) throws FTPException, IOException
    {
        UploadFileResult result = asyncImpl.uploadFileAsync(null, localPath, remotePath, writeMode, null, null);
        result.endAsync();
        
        // throw cancellation exception if required
        if (result.isCancelled())
        {
            throw new FTPTransferCancelledException();
        }
        
        // The returned name comes from the transfer result and can differ from remotePath,
        // depending on the write mode.
        return result.getRemoteFileName();
    }
    
    /**
     * Uploads the contents of a byte array to the server and returns the remote file name of the uploaded
     * file using a custom write mode.
     * 
     * @param data         The byte array to upload.
     * @param remotePath   The destination path for the file.
     * @param writeMode    How to write the file upload to the remote server, such as overwrite or append.
     * 
     * @return Remote file name of the uploaded file.
     */
    public String uploadByteArray(byte[] data, String remotePath, WriteMode writeMode) throws FTPException, IOException
    {
        UploadByteArrayResult result = asyncImpl.uploadByteArrayAsync(null, data, remotePath, writeMode, null, null);
        result.endAsync();
        
        // throw cancellation exception if required
        if (result.isCancelled())
        {
            throw new FTPTransferCancelledException();
        }
        
        // The returned name comes from the transfer result and can differ from remotePath.
        return result.getRemoteFileName();
    }
    
    /**
     * Returns an output stream for uploading data to the server with the write mode of overwrite.
     *
     * @param remoteFilename    The remote file name to write to.
     *
     * @return An output stream.  Close the object before disconnecting from the server.
     */
    public FileTransferOutputStream uploadStream(String remoteFilename) throws FTPException
    {
        UploadStreamResult result = asyncImpl.uploadStreamAsync(null, remoteFilename, WriteMode.OVERWRITE, null, null);
        try
        {
            // Any failure is rethrown as FTPException carrying only the original message.
            return result.getOutputStream();
        }
        catch (Throwable t)
        {
            throw new FTPException(t.getMessage());
        }
    }
    
    /**
     * Returns an output stream for uploading data to the server with a custom write mode.
     *
     * @param remoteFilename    The remote file name to write to.
     * @param writeMode     How to write the file upload to the remote server, such as overwrite or append.
     *
     * @return An output stream.  Close the object before disconnecting from the server.
     */
    public FileTransferOutputStream uploadStream(String remoteFilename, WriteMode writeMode) throws FTPException
    {
        UploadStreamResult result = asyncImpl.uploadStreamAsync(null, remoteFilename, writeMode, null, null);
        try
        {
            // Any failure is rethrown as FTPException carrying only the original message.
            return result.getOutputStream();
        }
        catch (Throwable t)
        {
            throw new FTPException(t.getMessage());
        }
    }

    /**
     * Returns an output stream to write to a remote file over a URL.  
     *
     * @param urlText   The file as a URL to upload.  The URL can be of FTP, FTPS, or SFTP protocols.
     * After uploading, close the stream.
     * 
     * @return  An output stream for writing the file; closing it also closes the connection.
     */
    public static FileTransferOutputStream uploadURLStream(String urlText) throws MalformedURLException, IOException, FTPException
    {
    	String protocol = extractUrlProtocol(urlText);
        URL url = new URL(toFtpUrl(urlText));
    	SecureFileTransferClient client = new SecureFileTransferClient();
    	
    	applyUrlProtocol(protocol, url, client);
        client.connect();
        
        // As with downloadURLStream, the connection is owned by the returned stream and is closed
        // when the stream is closed. If the stream cannot be opened, the client is disconnected here.
        try
        {
            return new ClientClosingOutputStream(client.uploadStream(url.getPath()), client);
        }
        catch (Exception e)
        {
            client.disconnect();
            throw e;
        }
    }

    /**
     * Uploads a file to a URL of the FTP, FTPS, or SFTP protocols.
     *
     * @param localPath    The path to the file to upload.
     * @param urlText   The destination URL for the file.
     */
    public static void uploadURLFile(String localPath, String urlText) throws MalformedURLException, IOException, FTPException
    {
    	String protocol = extractUrlProtocol(urlText);
        URL url = new URL(toFtpUrl(urlText));
    	SecureFileTransferClient client = new SecureFileTransferClient();
    	
    	applyUrlProtocol(protocol, url, client);
        client.connect();
        try
        {
            // The upload always uses the overwrite mode. The connection is released in the finally
            // block whether or not the upload succeeds.
            client.uploadFile(localPath, url.getPath());
        } 
        finally
        {
            client.disconnect();
        }
    }

    /***** Remote file operations ******/
    
    /**
     * Retrieves the size of a file.
     *
     * @param remotePath Path of the file on server.
     * @returns The size of the file in bytes.
     */
    public long getSize(String remotePath) throws FTPException, IOException
    {        
        SizeResult sizeAsync = asyncImpl.getSizeAsync(null, remotePath, null, null);
        // Must complete before getSize() is read from the result.
        sizeAsync.endAsync();
        return sizeAsync.getSize();
    }

    /**
     * Gets the last modified time of a file on the server.
     *
     * @param remotePath Path to file or directory on server for which to get modified time.
     * @returns The last modified time of the specified file 
     */
    public Date getModifiedTime(String remotePath) throws FTPException, IOException
    {        
        return asyncImpl.getModifiedTimeAsync(null, remotePath, null, null).endAsync();
    }

    /**
     * Method to set the modification time of a remote file.
     *
     * @param remotePath Path to file or directory on server on which to set modified time.
     * @param dt The desired last modification time.
     */
    public synchronized void setModifiedTime(String remotePath, Date dt) throws FTPException, IOException
    {
        asyncImpl.setModifiedTimeAsync(null, remotePath, dt, null, null).endAsync();
    }

    /**
     * Sets the permissions on a remote object.
     *
     * @param remotePath The path or filename of the object.
     * @param permissions The permissions to set.
     */
    public synchronized void setPermissions(String remotePath, int permissions) throws FTPException, IOException
    {
        asyncImpl.setPermissionsAsync(null, remotePath, permissions, null, null).endAsync();
    }
    
    /**
     * Checks for the existence of a remote file.
     *
     * @param remotePath    The path to check for file.
     * 
     * @return True if the file exists, false otherwise.
     */
    public boolean exists(String remotePath) throws FTPException, IOException
    {
        ExistsResult result = asyncImpl.existsAsync(null, remotePath, null, null);
        // Must complete before exists() is read from the result.
        result.endAsync();
        
        // return status
        return result.exists();
    }
    
    /**
     * Deletes a file from the server.
     *
     * @param remotePath the remote file name to delete.
     */
    public void deleteFile(String remotePath) throws FTPException, IOException
    {
        asyncImpl.deleteFileAsync(null, remotePath, null, null).endAsync();
    }
    
    /**
     * Deletes multiple files from the server.
     *
     * @param remotePath    An absolute or relative path with wildcards.
     */
    public void deleteMultipleFiles(String remotePath) throws FTPException, IOException
    {
        asyncImpl.deleteMultipleFilesAsync(null, remotePath, null, null).endAsync();
    }
    
    /**
     * Deletes multiple files from the server.
     *
     * @param filter    The file filter to use for the file deletion.
     */
    public void deleteMultipleFiles(FileFilter filter) throws FTPException, IOException
    {
        asyncImpl.deleteMultipleFilesAsync(null, filter, null, null).endAsync();
    }
    
    /**
     * Deletes multiple files from the server.
     *
     * @param remotePath    The remote directory to delete files in.
     * @param searchRegex   The pattern that files to delete must match.
     * @param recursive Whether the delete should continue into subdirectories.
     */
    public void deleteMultipleFiles(String remotePath, String searchRegex, boolean recursive) throws FTPException, IOException
    {
        asyncImpl.deleteMultipleFilesAsync(null, remotePath, searchRegex, recursive, null, null).endAsync();
    }
    
    /**
     * Deletes multiple files from the server.
     *
     * @param remotePath    The remote directory to delete files in.
     * @param searchFilter  The file filter to use for the file deletion.
     * @param recursive Whether the delete should continue into subdirectories.
     */
    public void deleteMultipleFiles(String remotePath, FileFilter searchFilter, boolean recursive) throws FTPException, IOException
    {
        asyncImpl.deleteMultipleFilesAsync(null, remotePath, searchFilter, recursive, null, null).endAsync();
    }

    /**
     * Renames (moves) a file on the server.
     *
     * @param remotePathFrom    The old name of the file (the target file to rename on the server).
     * @param remotePathTo     The new name of the file (the rename target).
     */
    public void rename(String remotePathFrom, String remotePathTo) throws FTPException, IOException
    {
        asyncImpl.renameAsync(null, remotePathFrom, remotePathTo, null, null).endAsync();
    }

    /**
     * Change into a new remote directory specified as an absolute or relative path. 
     *
     * @param remotePath Change directory to the indicated remote directory.
     */
    public void changeDirectory(String remotePath) throws FTPException, IOException
    {
        ChangeDirectoryResult changeResult = asyncImpl.changeDirectoryAsync(null, remotePath, null, null);
        // Waits for the change to finish. The stored directory below is updated only after
        // endAsync returns.
        changeResult.endAsync();
        
        // remember the new current directory
        masterContext.setRemoteDirectory(changeResult.getRemoteDirectory());
    }
    
    /**
     * Move to the parent directory of the currently defined remote directory.
     */
    public void changeToParentDirectory() throws FTPException, IOException
    {
        ChangeDirectoryResult changeResult = asyncImpl.changeToParentDirectoryAsync(null, null, null);
        // Waits for the change to finish before the new directory is recorded.
        changeResult.endAsync();
        
        // remember the new current directory
        masterContext.setRemoteDirectory(changeResult.getRemoteDirectory());
    }

    /**
     * Creates a directory on the remote file system specified as an
     * absolute or relative path.
     * 
     * @param remotePath    The path of the remote directory to create
     */
    public void createDirectory(String remotePath) throws FTPException, IOException
    {
        asyncImpl.createDirectoryAsync(null, remotePath, null, null).endAsync();
    }

    /**
     * Deletes a directory on the server specified as an absolute or relative 
     * path.
     * 
     * @param remotePath    The absolute or relative remote directory to delete.
     */
    public void deleteDirectory(String remotePath) throws FTPException, IOException
    {
        asyncImpl.deleteDirectoryAsync(null, remotePath, null, null).endAsync();
    }

    /**
     * Deletes a directory on the server specified as an absolute or relative path.
     * 
     * @param remotePath    The absolute or relative remote directory to delete.
     * @param force     Flag passed on to the delete operation.
     */
    public void deleteDirectory(String remotePath, boolean force) throws FTPException, IOException
    {
        asyncImpl.deleteDirectoryAsync(null, remotePath, force, null, null).endAsync();
    }

    /**
     * Uploads multiple files from a local directory.
     * 
     * @param localPath    The local directory to upload from.
     * @param filter       The filter selecting the files to upload.
     */
    public void uploadMultiple(String localPath, FileFilter filter) throws FTPException, IOException
    {
        asyncImpl.uploadMultipleAsync(null, localPath, filter, null, null).endAsync();
    }
    
    /**
     * Uploads multiple files from a local directory.
     * 
     * @param localPath    The local directory to upload from.
     * @param remotePath   The pattern or path selecting the files to upload.
     */
    public void uploadMultiple(String localPath, String remotePath) throws FTPException, IOException
    {
        asyncImpl.uploadMultipleAsync(null, localPath, remotePath, null, null).endAsync();
    }
    
    /**
     * Uploads multiple files from a local directory.
     * 
     * @param localPath    The local directory to upload from.
     * @param targetDirectory   The remote directory to upload to.
     * @param renamePattern The pattern selecting the files to upload.
     * @param recursive Whether to include all subdirectories in the upload.
     */
    public void uploadMultiple(String localPath, String targetDirectory, String renamePattern, boolean recursive) throws FTPException, IOException
    {
        asyncImpl.uploadMultipleAsync(null, localPath, targetDirectory, renamePattern, recursive, null, null).endAsync();
    }
    
    /**
     * Uploads multiple files from a local directory.
     * 
     * @param localPath    The local directory to upload from.
     * @param targetDirectory   The remote directory to upload to.
     * @param filter The filter selecting the files to upload.
     * @param recursive Whether to include all subdirectories in the upload.
     */
    public void uploadMultiple(String localPath, String targetDirectory, FileFilter filter, boolean recursive) throws FTPException, IOException
    {
        asyncImpl.uploadMultipleAsync(null, localPath, targetDirectory, filter, recursive, null, null).endAsync();
    }

    /**
     * Downloads multiple files.
     *
     * @param remotePath The path to download into or from.
     * @param filter     The filter selecting the files to download.
     */
    public void downloadMultiple(String remotePath, FileFilter filter) throws FTPException, IOException
    {
        asyncImpl.downloadMultipleAsync(null, remotePath, filter, null, null).endAsync();
    }
    
    /**
     * Downloads multiple files.
     *
     * @param remotePath The path to download into or from.
     * @param localPath  The pattern or path selecting the files to download.
     */
    public void downloadMultiple(String remotePath, String localPath) throws FTPException, IOException
    {
        asyncImpl.downloadMultipleAsync(null, remotePath, localPath, null, null).endAsync();
    }
    
    /**
     * Downloads multiple files.
     *
     * @param remotePath The path to download into or from.
     * @param targetDirectory   The directory to download from or into.
     * @param renamePattern The pattern selecting the files to download.
     * @param recursive Whether to include all subdirectories in the download.
     */
    public void downloadMultiple(String remotePath, String targetDirectory, String renamePattern, boolean recursive) throws FTPException, IOException
    {
        asyncImpl.downloadMultipleAsync(null, remotePath, targetDirectory, renamePattern, recursive, null, null).endAsync();
    }
    
    /**
     * Downloads multiple files.
     *
     * @param remotePath The path to download into or from.
     * @param targetDirectory   The directory to download from or into.
     * @param filter The filter selecting the files to download.
     * @param recursive Whether to include all subdirectories in the download.
     */
    public void downloadMultiple(String remotePath, String targetDirectory, FileFilter filter, boolean recursive) throws FTPException, IOException
    {
        asyncImpl.downloadMultipleAsync(null, remotePath, targetDirectory, filter, recursive, null, null).endAsync();
    }

    /**
        Disconnect from the server.
        Blocks until the disconnect is complete.
     */
    public void disconnect() throws FTPException, IOException
    {
        // false means active transfers are waited for rather than cancelled.
        asyncImpl.disconnectAsync(null, false, null, null).endAsync();
    }
    
    /**
        Disconnect from the server.
        Blocks until the disconnect is complete.
        
        @param cancelAllTransfers Whether to cancel all active transfers or wait for them to finish.
    */
    public void disconnect(boolean cancelAllTransfers) throws FTPException, IOException
    {
        asyncImpl.disconnectAsync(null, cancelAllTransfers, null, null).endAsync();
    }

    /***** Transfer and thread management methods and properties *****/
    
    /**
        Add an error listener to this client.  The error listener will be called to report
        errors that occur in the asynchronous implementation.
        
        @param listener A listener for errors when transfers are in progress.
    */
    public void addErrorListener(ErrorListener listener)
    {
        asyncImpl.addErrorListener(listener);
    }
    
    protected void shutdown(boolean shutdownImmediately)
    {
        // shutdownImmediately is passed straight to the async implementation.
        asyncImpl.shutdown(shutdownImmediately);
    }
    
    // shut down the async implementation when the client is garbage collected
    public void finalize()
    {
        // Shuts down immediately, so no pending work is waited for during garbage collection.
        shutdown(true);
    }

    /**
        Cancel all transfers in this client.
    */
    public void cancelAllTransfers()
    {
        asyncImpl.cancelAllTransfers();
    }
}
