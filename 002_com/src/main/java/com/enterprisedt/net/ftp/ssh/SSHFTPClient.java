package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.DirectoryListCallback;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.ftp.FTPProgressMonitorEx;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.FileTypes;
import com.enterprisedt.net.ftp.RecursiveOperations;
import com.enterprisedt.net.ftp.TransferDirection;
import com.enterprisedt.net.ftp.WildcardFilter;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.j2ssh.SftpClient;
import com.enterprisedt.net.j2ssh.SshClient;
import com.enterprisedt.net.j2ssh.sftp.FileAttributes;
import com.enterprisedt.net.j2ssh.sftp.SftpFile;
import com.enterprisedt.util.debug.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *  This class is a simple SFTP client API that allows
 *  programmers to write basic SFTP based clients.
 *  A simple example of use is given below.
 *  <p>
 *  <b>Example</b>
 *  <p>
 *  Here is a very simple example of logging in to a server, putting
 *  a file and listing the current directory.
 *  <pre>
 *   SSHFTPClient client = null;
 *   try {
 *     client = new SSHFTPClient(); 
 *     
 *     // set up password authentication
 *     client.setAuthentication(user, password);
 *     client.setRemoteHost(host);
 * 
 *     // connect to the server and logon
 *     client.connect();
 *
 *     // put a file
 *     client.put("file.jpg", "file.jpg");
 *   
 *     // get a file listing
 *     String[] files = client.dir();
 *   }
 *   catch(Exception e) {
 *      e.printStackTrace();
 *   }
 *   finally {
 *     try {
 *       // quit and disconnect
 *       if (client != null)
 *         client.quit();
 *     }
 *     catch (Exception e) {}
 *  }  
 *  </pre>  
 *
 */
public class SSHFTPClient extends SCPClient 
  implements ProFTPClientInterface {
    private Logger log = Logger.getLogger("SSHFTPClient");  

    /**
     *  Default encoding (US-ASCII)
     */
    public static final String DEFAULT_ENCODING = "US-ASCII";

    /**
     *  End of line as carriage return/linefeed (CRLF)
     */
    public static final String EOL_CRLF = "\r\n";
    
    /**
     *  End of line as linefeed (LF)
     */    
    public static final String EOL_LF = "\n";

    // Sub-components
    private TransferMonitor transferState        = new TransferMonitor();
    private FTPProgressMonitorEx progressMonitorEx = null;

    // SSH FTP components
    private SftpClient sftpClient = null;
    
    // miscellaneous
    private FTPTransferType transferType = FTPTransferType.BINARY;
    private RecursiveOperations recursiveOperations = new RecursiveOperations();
    private boolean detectTransferMode = true;
    private int maxPacketSize = 32648;
    private int transferBufferSize = SftpClient.DEFAULT_BLOCKSIZE;
    private boolean resumePending = false;

    /**
     * Offset at which the next download stream starts
     */
    private long resumeOffset = 0;
    private int configFlags = 0;
    private String controlEncoding = "UTF-8";
    private String remoteEOL;
    private long serverResponseTimeout = 60000L;
    private String sftpSubsystemPath = null;
    private int maxTransferRate = -1;
    private boolean parallelMode = true;
    
    // Configuration flags
    public static class ConfigFlags {
      /**
       *  Do not change permissions on a newly created file.
       */
      public static int DISABLE_POST_CREATE_CHMOD = (1 << 0);
        
      /**
       *  Do not change permissions on a newly uploaded file.
       */
      public static int DISABLE_CHMOD_AFTER_PUT = (1 << 0);
        
      /**
       *  Do not wait for the server to respond that the session channel 
       *  has been closed.
       */
      public static int DISABLE_WAIT_FOR_CHANNEL_CLOSE = (1 << 1);
      
      /**
       *  Do not change the permissions on the path created with mkdir.
       */
      public static int DISABLE_CHMOD_AFTER_CREATE_DIR = (1 << 2);
    }

    /**
     *  Constructor
     */
    public SSHFTPClient() {
      applySshSettings(ssh);
      log.debug("Created SFTP client.");
    }

    /**
     * Set connection configuration flags. For possible values, 
     * see ConfigFlags
     */
    public void setConfigFlags(int configFlags) throws FTPException {
      // Flags are read only in connect(), so changing them is refused while a connection is open.
      checkConnection(false);
    	this.configFlags = configFlags;
    }
	
    /**
     * Return the connection configuration flags
     */
    public int getConfigFlags() {
      return this.configFlags;
    }
    
    /**
     * Get specified number of bytes at a time only (block), causes greater threading
     * in JVM, which may be required. Default is true 
     */
    public boolean isParallelMode() {
      return parallelMode;
    }
    
    /**
     * Get specified number of bytes at a time only (block), causes greater threading
     * in JVM, which may be required.
     */
    public void setParallelMode(boolean parallelMode) {
      this.parallelMode = parallelMode;
      if (sftpClient != null)
        sftpClient.setParallelMode(parallelMode);
    }
    
	/**
	 * Set maximum transfer rate in bytes/sec
	 */
	public void setMaxTransferRate(int maxTransferRate) {
      this.maxTransferRate = maxTransferRate;
      if (sftpClient != null)
        sftpClient.setMaxTransferRate(maxTransferRate);
	}

	/**
	 * @return the maximum transfer rate
	 */
	public int getMaxTransferRate() {
      return this.maxTransferRate;
	}
	
	/**
	 *  Get the amount of time the client will wait for a server response
	 *  before timing out.
	 */
	public long getServerResponseTimeout() {
	  return this.serverResponseTimeout;
	}
	
	/**
	 *  Set the amount of time the client will wait for a server response
	 *  before timing out.
	 */
	public void setServerResponseTimeout(long serverResponseTimeout) 
	  throws FTPException {
	  // The timeout is routed through setTimeout, so it is stored and applied to the socket in one
	  // place. It is narrowed to int, and it is refused while connected.
	  this.setTimeout((int)serverResponseTimeout);
	}
	
	/**
	 * Set encoding used to communicate with the server (UTF-8 default)
	 */
	public void setControlEncoding(String controlEncoding) 
	  throws FTPException {
	  checkConnection(false);
	  this.controlEncoding = controlEncoding;
	}

	/**
	 * Method provided to get the host public key for a remote host
	 * @param host the hostname of the server to connect to
	 * @return the host public key
	 */
	public static SSHFTPPublicKey getHostPublicKey(String host)
		throws FTPException {
		return getHostPublicKey(host, 22);
	}

	/**
	 * Method provided to get the host public key for a remote host.
	 * The process should be:
	 * 		1. get the host public key
	 * 		2. check the key
	 * 		3. add the key to the known_hosts file
	 * @param host the hostname of the server to connect to
	 * @param port the port of the server to connect to
	 * @return the host public key
	 */
	public static SSHFTPPublicKey getHostPublicKey(String host, int port)
		throws FTPException {
		// A throwaway client with empty credentials connects only so the host key gets exchanged.
		// Authentication is expected to fail, and that failure is logged and ignored. The key is
		// read from the validator afterwards, whether or not the connection succeeded.
		SSHFTPClient client = new SSHFTPClient();
		client.setRemoteHost(host);
		client.setRemotePort(port);
		client.setAuthentication("", "");
		try {
			client.connect();
		} catch (Exception e) {
			Logger.getLogger(SSHFTPClient.class).debug("Expected exception", e);
		} finally {
			try {
				client.quitImmediately();
			} catch (Exception e) {
				Logger.getLogger(SSHFTPClient.class).debug("Failed to close connection", e);
			}
		}
		return client.getValidator().getHostPublicKey();
	}

	/**
	 *  Set the timeout used on the SSH connection, in milliseconds.
	 */
	public void setTimeout(int timeout) throws FTPException {
		checkConnection(false);
	    this.serverResponseTimeout = timeout;	
		ssh.setSocketTimeout(timeout);
	}

	/**
	 *  Set whether the transfer type is detected from the filename.
	 */
	public void setDetectTransferMode(boolean detectTransferMode) {
		this.detectTransferMode = detectTransferMode;
	}

	/**
	 *  @return true if the transfer type is detected from the filename
	 */
	public boolean getDetectTransferMode() {
		return detectTransferMode;
	}

	/**
	 *  Get the max packet size to be used on the SSH connection.
	 */
	public int getMaxPacketSize() {
	  return maxPacketSize;
	}
	
	/**
	 *  Set the max packet size to be used on the SSH connection.
	 *
	 *  @param maxPacketSize  Max packet size in bytes
	 */
	public void setMaxPacketSize(int maxPacketSize) throws FTPException {
      checkConnection(false);
      this.maxPacketSize = maxPacketSize;
	  ssh.setMaxPacketSize(maxPacketSize);
	}
	
	/**
	 *  Set the size of the blocks used in transfers.
	 */
	public void setTransferBufferSize(int size) {
		this.transferBufferSize = size;
	}

	/**
	 *  @return the size of the blocks used in transfers
	 */
	public int getTransferBufferSize() {
		return transferBufferSize;
	}

	/**
	 *  Set the end of line string used on the server, overriding the detected one.
	 */
	public void setRemoteEOL(String remoteEOL) {
		this.remoteEOL = remoteEOL;
	}

	/**
	 *  @return the end of line string set for the server
	 */
	public String getRemoteEOL() {
		return this.remoteEOL;
	}

	/**
	 * Get the transfer type
	 */
	public FTPTransferType getType() {
		return this.transferType;
	}

	/**
	 *  Set the transfer type.
	 *
	 *  @param  type   Transfer type (BINARY default)
	 */
	public void setType(FTPTransferType type) {
		this.transferType = type;
        if (sftpClient != null) {
          sftpClient.setType(transferType);
          // While connected, a change of type also resends the EOL: the explicit remoteEOL wins,
          // otherwise the EOL detected by the SSH layer is used.
          this.sftpClient.setRemoteEOL((remoteEOL != null) ? remoteEOL : ssh.getRemoteEOLString());
        }
	}
    
	/**
	 * @return the path to the SFTP subsystem, in the event the 
	 * subsystem to be used when logging in is not the default
	 */
	public String getSFTPSubsystemPath() {
      return sftpSubsystemPath;
	}
    
    SftpClient getSftpClient() {
      return sftpClient;
    }

   
	/**
	 *  Set the path to the SFTP subsystem. Use in the event the 
	 *  subsystem to be used when logging in is not the default.
	 */
	public void setSFTPSubsystemPath(String sftpSubsystemPath) {
      this.sftpSubsystemPath = sftpSubsystemPath;
	}

	/**
	 *  Initiate a resumed upload
	 *
	 *  @throws  FTPException  if some logic violation
	 */
   public void resume() throws FTPException {
		// Resume is rejected for ASCII because line-ending conversion makes byte offsets differ
		// between the local and remote copies.
		if (this.transferType.equals(FTPTransferType.ASCII)) {
			throw new FTPException("Resume only supported for BINARY transfers");
		}
      this.resumePending = true;
   }
   
	/**
	 *  Cancel a pending resume
	 */
   public void cancelResume() throws IOException, FTPException {
      resumePending = false;
   }
   
	/**
	 *  Set the flag to ensure cancellation of transfer in progress
	 */
	public void cancelTransfer() {
	    log.debug("cancelTransfer() called");
		this.transferState.cancel();
	}

	/**
	 * Start the next download stream at the given offset
	 */
	void resumeNextDownload(long offset) {
	    this.resumeOffset = offset;
	}

	/**
	 * @return the offset set by resumeNextDownload, which now returns to 0
	 */
	long takeResumeOffset() {
	    long offset = resumeOffset;
	    resumeOffset = 0;
	    return offset;
	}

	/**
	 * @return true if current transfer is to be cancelled
	 */
	public boolean isTransferCancelled() {
      return this.transferState.isCancelled();
	}
    

   /**
     *  Logs in to the remote host.  You must set password or ssh identity
     *  authentication first.
     *
     *  @throws  IOException  error with underlying socket
     *  @throws  FTPException if some other error on the SFTP protocol level
     */
    public void connect() 
      throws IOException, FTPException {
        checkConnection(false);
        connectSSH();
        int opts = 0;
        
        // map the config flags onto the SFTP channel options
        if ((configFlags & ConfigFlags.DISABLE_CHMOD_AFTER_PUT) != 0)
          opts |= 1;
        if ((configFlags & ConfigFlags.DISABLE_WAIT_FOR_CHANNEL_CLOSE) != 0)
          opts |= 2;
        if ((configFlags & ConfigFlags.DISABLE_CHMOD_AFTER_CREATE_DIR) != 0)
          opts |= 4;

        // Settings made through setters before connecting are pushed to the new SFTP client here.
        // Setters that run while connected forward to sftpClient directly.
        this.sftpClient = ssh.openSftpClient(sftpSubsystemPath, opts);
        this.sftpClient.setType(transferType);
        
        // set remote EOL
        this.sftpClient.setRemoteEOL((remoteEOL != null) ? remoteEOL : ssh.getRemoteEOLString());
        
        // set transfer buffer size
        this.sftpClient.setBlockSize(transferBufferSize);

        // sync encoding
        this.sftpClient.setControlEncoding(controlEncoding);

        // sync the timeout value
        this.sftpClient.setServerResponseTimeout(serverResponseTimeout);

        // set the max transfer rate
        this.sftpClient.setMaxTransferRate(maxTransferRate);
        
        // set parallel mode
        this.sftpClient.setParallelMode(parallelMode);
    }
	
	/**
	 *  @return the end of line string detected for the server
	 */
	public String getDetectedRemoteEOL() {
		return ssh.getRemoteEOLString();
	}

   /**
     *  Indicates whether the client is still connected to the server
     *
     *  @return true if connected, false otherwise
     */
    public boolean connected() {
        // Connection state is tracked only by whether the SFTP client exists. It is cleared in
        // quit() and quitImmediately(), not when the server drops the link.
        return this.sftpClient != null;
    }


   /**
     *  Set the progress monitor, to enable transfer progress
     *  information to be sent.
     *
     *  @param  monitor     Implementation of FTPProgressMonitor
     *  @param  interval    Bytes transferred before next progress report
     */
    public void setProgressMonitor(FTPProgressMonitor monitor, long interval) {
        this.transferState.setMonitor(monitor);
        this.transferState.setThreshold(interval);
    }

	/**
	 *  Set the progress monitor.
	 */
	public void setProgressMonitor(FTPProgressMonitor monitor) {
		transferState.setMonitor(monitor);
	}

	/**
	 *  @return bytes transferred between progress reports
	 */
	public long getMonitorInterval() {
		return transferState.getThreshold();
	} 

	/**
	 *  Set the bytes transferred between progress reports.
	 */
	public void setMonitorInterval(long monitorInterval) {
		transferState.setThreshold(monitorInterval);
	}

	/**
	 *  @return the progress monitor
	 */
	public FTPProgressMonitor getProgressMonitor() {
		return transferState.getMonitor();
	}

	/**
	 *  @return the extended progress monitor
	 */
	public FTPProgressMonitorEx getProgressMonitorEx() {
		return progressMonitorEx;
	}

	/**
	 *  Set the extended progress monitor.
	 */
	public void setProgressMonitorEx(FTPProgressMonitorEx progressMonitorEx) {
		this.progressMonitorEx = progressMonitorEx;
        // also use it as the protocol level monitor if none is set
		if (this.transferState.getMonitor() == null)
			this.transferState.setMonitor(progressMonitorEx);
	}
	
	

   /**
     * Obtain the size of a remote file
     *
     * @param  remotePath  Path of remote file
     *
     * @return size of file, in bytes
     *
     * @throws  IOException  socket error
     * @throws  FTPException if some other error on the SFTP protocol level
     */

    public long 
    size(String remotePath) 
        throws IOException, FTPException {
        checkConnection(true);
        return this.sftpClient.stat(remotePath).getSize().longValue();
    }

   
    /**
     *  Makes sure a remote filename is supplied.
     */
    private void checkRemoteFilename(String remoteFile) 
      throws FTPException {
      if (remoteFile == null)
        throw new FTPException("A remote filename must be supplied for this protocol (SFTP)");
    }
    
   /**
     * <p>Transfers a local file to the remote host.</p>
     *
     * @param  localFile   Path of local file to put to server
     * @param  remoteFile  Path of remote file to store contents in
     *
     * @return name under which file was stored remotely
     *
     * @throws  IOException  socket error
     * @throws  FTPException if some other error on the FTP protocol level
     */
    public String 
    put(String localFile, String remoteFile) 
        throws IOException, FTPException {
        checkConnection(true);
        checkRemoteFilename(remoteFile);
        FTPTransferType saveType = this.transferType;
        autodetectTransferType(localFile);
        if (this.progressMonitorEx != null) 
            this.progressMonitorEx.transferStarted(TransferDirection.UPLOAD, remoteFile);
        try {
            // The resume flag set by resume() is passed along and then always cleared in finally,
            // so it applies to exactly one transfer, whether that transfer succeeds or fails.
            this.sftpClient.put(localFile, remoteFile, transferState, false, this.resumePending);
        }
        finally {
            // reinstate the original transfer type
            this.transferType = saveType;
            // The flag is reset even when the transfer throws, so a failed put never carries a
            // resume request over to the next call.
            this.resumePending = false;
            if (this.progressMonitorEx != null)
                this.progressMonitorEx.transferComplete(TransferDirection.UPLOAD, remoteFile);
        }
        return remoteFile;        
    }
    
   /**
     * <p>Transfers a local file to the remote host.</p>
     *
     * @param  localFile   Path of local file to put to server
     * @param  remoteFile  Path of remote file to store contents in
     * @param  resume  tells the server to resume the previous attempt to put
     * the indicated file.  Depending on the servers support for resuming uploads, 
     * this may or may not work as indicated.
     *
     * @return name under which file was stored remotely
     *
     * @throws  IOException  socket error
     * @throws  FTPException if some other error on the FTP protocol level
     */
    public String 
    put(String localFile, String remoteFile, boolean resume)
        throws IOException, FTPException {
        checkConnection(true);
        checkRemoteFilename(remoteFile);
        FTPTransferType saveType = this.transferType;
        autodetectTransferType(localFile);
        if (this.progressMonitorEx != null)
            this.progressMonitorEx.transferStarted(TransferDirection.UPLOAD, remoteFile);
        try {
            this.sftpClient.put(localFile, remoteFile, transferState, resume, this.resumePending);
        }
        finally {
            // reinstate the original transfer type
            this.transferType = saveType;
            this.resumePending = false;
            if (this.progressMonitorEx != null)
                this.progressMonitorEx.transferComplete(TransferDirection.UPLOAD, remoteFile);
        }
        return remoteFile;        
    }
    
    /**
     * <p>Transfers an inputstream to the remote host</p>
     *
     * <p>It is the caller's responsibility to close the inputstream
     * and this should be done outside the "finally"
     * block in which the put is done.</p>
     * 
     * @param  is          inputstream containing data to be sent
     * @param  remoteFile  Path of remote file to store contents in
     *
     * @return name under which stream was stored remotely
     * 
     * @throws  IOException  socket error
     * @throws FTPException if some other SFTP level error has gone wrong
     */
    public String 
    put(InputStream is, String remoteFile)
        throws IOException, FTPException {
        checkConnection(true);
        checkRemoteFilename(remoteFile);
        FTPTransferType saveType = this.transferType;
        autodetectTransferType(remoteFile);
        if (this.progressMonitorEx != null)
            this.progressMonitorEx.transferStarted(TransferDirection.UPLOAD, remoteFile);
        try {
            this.sftpClient.put(is, remoteFile, transferState, false, this.resumePending);
            this.uploadCount++;
        }
        finally {
            // reinstate the original transfer type
            this.transferType = saveType;
            this.resumePending = false;
            if (this.progressMonitorEx != null)
                this.progressMonitorEx.transferComplete(TransferDirection.UPLOAD, remoteFile);
        }
        return remoteFile;        
    }
    
    /**
     * <p>Transfers an inputstream to the remote host</p>
     *
     * <p>It is the caller's responsibility to close the inputstream
     * and this should be done outside the "finally"
     * block in which the put is done.</p>
     * 
     * @param  is          inputstream containing data to be sent
     * @param  remoteFile  Path of remote file to store contents in
     * @param  resume  tells the server to resume the previous attempt to put
     * the indicated file.  Depending on the servers support for resuming uploads, 
     * this may or may not work as indicated.
     * @return name under which stream was stored remotely
     */
    public String 
    put(InputStream is, String remoteFile, boolean resume)
        throws IOException, FTPException {
        checkConnection(true);
        checkRemoteFilename(remoteFile);
        FTPTransferType saveType = this.transferType;
        autodetectTransferType(remoteFile);
        if (this.progressMonitorEx != null)
            this.progressMonitorEx.transferStarted(TransferDirection.UPLOAD, remoteFile);
        try {
            this.sftpClient.put(is, remoteFile, transferState, resume, this.resumePending);
            this.uploadCount++;
        }
        finally {
            // reinstate the original transfer type
            this.transferType = saveType;
            this.resumePending = false;
            if (this.progressMonitorEx != null)
                this.progressMonitorEx.transferComplete(TransferDirection.UPLOAD, remoteFile);
        }
        return remoteFile;        
    }
    
    /**
     * <p>Transfers a byte array as a file to the remote host.</p>
     *
     * @param  buf   the bytes to send
     * @param  remoteFile  Path of remote file to store contents in
     *
     * @return name under which file was stored remotely
     */
    public String 
    put(byte[] buf, String remoteFile) 
        throws IOException, FTPException {
        checkConnection(true);
        checkRemoteFilename(remoteFile);
        FTPTransferType saveType = this.transferType;
        autodetectTransferType(remoteFile);
        if (this.progressMonitorEx != null)
            this.progressMonitorEx.transferStarted(TransferDirection.UPLOAD, remoteFile);
        try {
            // wrap the byte[] in an inputstream and give to put()
            InputStream bais = new ByteArrayInputStream(buf);
            this.sftpClient.put(bais, remoteFile, transferState, false, this.resumePending);
            this.uploadCount++;
            bais.close();
        }
        finally {
            // reinstate the original transfer type
            this.transferType = saveType;
            this.resumePending = false;
            if (this.progressMonitorEx != null)
                this.progressMonitorEx.transferComplete(TransferDirection.UPLOAD, remoteFile);
        }
        return remoteFile;        
    }

    /**
     * <p>Transfers a byte array as a file to the remote host.</p>
     *
     * @param  buf   the bytes to send
     * @param  remoteFile  Path of remote file to store contents in
     * @param  resume  tells the server to resume the previous attempt to put
     * the indicated file.  Depending on the servers support for resuming uploads, 
     * this may or may not work as indicated.
     *
     * @return name under which file was stored remotely
     */
    public String 
    put(byte[] buf, String remoteFile, boolean resume) 
        throws IOException, FTPException {
        checkConnection(true);
        checkRemoteFilename(remoteFile);
        FTPTransferType saveType = this.transferType;
        autodetectTransferType(remoteFile);
        if (this.progressMonitorEx != null)
            this.progressMonitorEx.transferStarted(TransferDirection.UPLOAD, remoteFile);
        InputStream bais = null;
        try {
            // wrap the byte[] in an inputstream and give to put()
            bais = new ByteArrayInputStream(buf);
            this.sftpClient.put(bais, remoteFile, transferState, resume, this.resumePending);
            this.uploadCount++;
        }
        finally {
            // reinstate the original transfer type
            this.transferType = saveType;
            this.resumePending = false;
            if (this.progressMonitorEx != null)
                this.progressMonitorEx.transferComplete(TransferDirection.UPLOAD, remoteFile);
            // The stream is created after the try begins; here it is always set before put can
            // throw, so closing it in finally is reached with a non-null value.
            try {
              bais.close();
            }
            catch (IOException ex) {}
        }
        return remoteFile;        
    }

    /**
     *  Retrieves a file from the SSH server to local file
     *
     *  @param  localFile   Name of local file to store contents in
     *  @param  remoteFile  Name of remote file to put to server
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public void get(String localFile, String remoteFile) 
        throws IOException, FTPException {
        checkConnection(true);
        
        // if the local file is pointing to a directory, append the
        // filename to that directory
        File localFileObj = new File(localFile);
        if (localFileObj.isDirectory()) {
          // When the local path is a directory, the remote name is appended as given, including
          // any remote path parts it contains.
          localFile = localFile + File.separator + remoteFile;
          log.debug("Setting local path to " + localFile);
        }
        
        FTPTransferType saveType = this.transferType;
        autodetectTransferType(remoteFile);
        if (this.progressMonitorEx != null)
            this.progressMonitorEx.transferStarted(TransferDirection.DOWNLOAD, remoteFile);
        try {
            this.sftpClient.get(remoteFile, localFile, transferState, this.resumePending);
            this.downloadCount++;
        }
        finally {
            // reinstate the original transfer type
            this.transferType = saveType;
            this.resumePending = false;
            if (this.progressMonitorEx != null)
                this.progressMonitorEx.transferComplete(TransferDirection.DOWNLOAD, remoteFile);
        }
    }

    /**
     *  Retrieves a file from the SSH server to an output stream
     *
     *  @param  os   Output stream to store file contents in - it
     *                  is the caller's responsibility to close this
     *                  and this should be done outside the "finally"
     *                  block in which the get is done.
     *
     *  @param  remoteFile  Name of remote file to get from server
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public void get(OutputStream os, String remoteFile) 
        throws IOException, FTPException {
        checkConnection(true);
        FTPTransferType saveType = this.transferType;
        autodetectTransferType(remoteFile);
        if (this.progressMonitorEx != null)
            this.progressMonitorEx.transferStarted(TransferDirection.DOWNLOAD, remoteFile);
        try {
            // The stream variant always starts at offset 0, so a pending resume is ignored here.
            // The finally block still clears it.
            this.sftpClient.get(remoteFile, os, transferState, 0L);
            this.downloadCount++;
        }
        finally {
            // reinstate the original transfer type
            this.transferType = saveType;
            resumePending = false;
            if (this.progressMonitorEx != null)
                this.progressMonitorEx.transferComplete(TransferDirection.DOWNLOAD, remoteFile);
        }
    }

    /**
     *  Retrieves a file from the SSH server as a byte array.
     *
     *  @param  remoteFile  Name of remote file to read
     *
     *  @return contents of remote file as a byte array
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public byte[] get(String remoteFile) 
       throws IOException, FTPException {
        checkConnection(true);
        FTPTransferType saveType = this.transferType;

        autodetectTransferType(remoteFile);
        try {
          long filesize = size(remoteFile);
          log.debug("Size=" + filesize);
          // The buffer is presized from the remote size, and the cast to int truncates sizes above
          // Integer.MAX_VALUE. The size is read before the transfer, so a file that changes in
          // between only alters how far the buffer grows.
          ByteArrayOutputStream os =  new ByteArrayOutputStream(
              (int)filesize);
          if (this.progressMonitorEx != null)
            this.progressMonitorEx.transferStarted(TransferDirection.DOWNLOAD, remoteFile);
          this.sftpClient.get(remoteFile, os, transferState, 0L);
          this.downloadCount++;
          byte[] ret = os.toByteArray();
          os = null;
          return ret;
        }
        finally {
          // reinstate the original transfer type
          this.transferType = saveType;
          resumePending = false;
          if (this.progressMonitorEx != null)
              this.progressMonitorEx.transferComplete(TransferDirection.DOWNLOAD, remoteFile);
        }
    }


    /**
     *  Exactly like dir, but returns an array of FTPFile objects 
     *  which include detailed information (username, group, date,
     *  permissions, etc).
     */
    public FTPFile[] 
    dirDetails(String directory) 
        throws IOException, FTPException, ParseException {
        checkConnection(true);
        List v = listSftpFiles(directory);
        FTPFile[] ftpFiles = new FTPFile[v.size()];
        for (int i = 0; i < v.size(); i++) {
            SftpFile f = (SftpFile)v.get(i);
            FileAttributes attrs = f.getAttributes();
            Date modTime = 
                new Date(attrs.getModifiedTime().longValue() * 1000L);
            FTPFile ftpFile = 
              new FTPFile(f.getLongname(),
                          f.getFilename(),
                          attrs.getSize().longValue(),
                          attrs.isDirectory(),
                          modTime);

            // get extra details
            ftpFile.setOwner(attrs.getUID().toString());
            ftpFile.setGroup(attrs.getGID().toString());
            ftpFile.setPath(f.getAbsolutePath());
            ftpFile.setPermissions(attrs.getPermissionsString());
            ftpFile.setLink(attrs.isLink());
            
            // set the linked name from the link target
            if (attrs.isLink()) {
              try {
                String fname;
                // The link target is resolved through a path built from the listed directory. An
                // empty directory string means the current remote directory, so the bare filename
                // is used. A failed lookup is only logged, and the entry keeps no linked name.
                if (directory.length() > 0)
                  fname = directory + "/" + f.getFilename();
                else
                  fname = f.getFilename(); 
                String resolvedLink = sftpClient.getSymbolicLinkTarget(fname);
                ftpFile.setLinkedName(resolvedLink);
              }
              catch (Exception ex) {
                log.warn("Failed to get link target for '" + f.getFilename() + "'");
              }
            }
            
            ftpFiles[i] = ftpFile;
        }
        return ftpFiles;
    }


    /**
     *  Like dirDetails, but hands each entry to the callback as it is listed
     */
    public void dirDetails(String directory, DirectoryListCallback lister)
        throws IOException, FTPException {
        checkConnection(true);
        DirectoryListCallbackAdapter adapter = new DirectoryListCallbackAdapter(lister);
        List v = listSftpFiles(directory);
        for (int i = 0; i < v.size(); i++)
            adapter.listDirectoryEntry((SftpFile)v.get(i));
    }
    
    /**
     *  Do a file listing showing the current working directory
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public String[] dir() 
        throws IOException, FTPException {
        return this.dir(".");
    }

   /**
     *  Do a file listing of a directory
     *
     *  @param  directory  Remote directory to list - can accept wildcards such as
     *      <code>*</code> and <code>?</code>.
     *      
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public String[] dir(String directory) 
        throws IOException, FTPException {
        return this.dir(directory, false);
    }

   /**
     *  Do a file listing of a directory, with option to use a 
     *  more detailed listing format (permissions, size, owner, group)
     *
     *  @param  fn  Directory to list - can accept wildcards such as
     *      <code>*</code> and <code>?</code>.
     *  @param  extended  Set to true for a more detailed listing including
     *                    permissions, size, owner, and group.
     *      
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public String[] dir(String fn, boolean extended) 
        throws IOException, FTPException {
        checkConnection(true);
        List d = listSftpFiles(fn);
        String[] dir = new String[d.size()];

        // use long or short format as required
        for (int i = 0; i < d.size(); i++) {
          SftpFile file = (SftpFile)d.get(i);
          if (extended)
            dir[i] = file.getLongname();
          else
            dir[i] = file.getFilename();
        }

        return dir;
    }


    /**
     * <p>
     * Returns a List of SFTP files for the given path. For a folder, these are
     * the contents of that folder. In the event of the path being a single filename,
     * the List will contain a single entry for that file. If the path expands to
     * (contains wildcards that match) a number of files, each will get an entry.
     * If the path contains no matching files, an empty List will be returned
     * </p>
     * @param fn contains file name with or without wildcards (* and ?)
     * @return List containing SftpFile objects
     */
    private List listSftpFiles(String fn) 
    throws IOException, FTPException {
      List list = new ArrayList();
      if (hasWildcards(fn)) {
        // strip off filename
        String filenameOnly = fn;
        String dirname = "";
        int i, lastSlash = -1;
        if (((lastSlash = fn.lastIndexOf('/')) >= 0) && (lastSlash < fn.length())) {
          filenameOnly = fn.substring(lastSlash + 1);
          dirname = (lastSlash > 0) ? fn.substring(0, lastSlash) : "/";
        }
        List files = sftpClient.ls(dirname);
        WildcardFilter filter = new WildcardFilter(filenameOnly);
        // filter them
        for (i = 0; i < files.size(); i++) {
          SftpFile file = (SftpFile)files.get(i);
          if (filter.accept(file.getFilename()))
            list.add(file);
        } 
      }
      else {
        // try a listing, and if it fails fall back on stat
        try {
          // A path with no wildcards is listed first. If the listing throws, the path is taken to
          // be a single file: it is resolved to an absolute path and stat'ed, and a one-entry list
          // is returned. Any stat failure then propagates to the caller.
          list = sftpClient.ls(fn);
        }
        catch (Exception ex) {
          String absPath = sftpClient.getAbsolutePath(fn);          
          FileAttributes attrs = sftpClient.stat(absPath);
          SftpFile file = new SftpFile(absPath, attrs);
          list.add(file);
        }
      } 
      return list;
    }

    /**
     * Returns true if any wildcard character defined by WildcardFilter appears anywhere in the
     * string, including in directory parts.
     */
    private boolean hasWildcards(String filenameOrDir) {
      boolean found = false;
      for (int i = 0; i < WildcardFilter.WILDCARD_CHARS.length; i++) {
        if (filenameOrDir.indexOf(WildcardFilter.WILDCARD_CHARS[i]) >= 0) {
          found = true;
          break;
        }
      }
      return found;
    }

    /**
     *  Deletes a remote file from the SSH server.
     *
     *  @param  remoteFile  Name of remote file to delete
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public void delete(String remoteFile) 
        throws IOException, FTPException {

        checkConnection(true);
        this.sftpClient.rm(remoteFile);
        this.deleteCount++;
    }


   /**
    *  Renames a remote file.
    *
    *  @param  from  Current file pathname
    *  @param  to    New file pathname
    *
    *  @throws  IOException  socket error
    *  @throws  FTPException if some other error on the FTP protocol level
    */
    public void rename(String from, String to) 
        throws IOException, FTPException {
        checkConnection(true);
        sftpClient.rename(from, to);
    }


    /**
     *  Checks whether a file exists on the SSH server
     *
     *  @param  path Path of file to test for existence
     *  
     *  @return  true if the path exists, otherwise false
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public boolean exists(String path) 
        throws IOException, FTPException {
        checkConnection(true);

        // try stat'ing the file
        try {
            sftpClient.stat(path);
            return true;
        }
        catch (FTPException ex) {
            // reply code 2 means no such file
            if (ex.getReplyCode() == 2) 
                return false;
            // wasn't a not found error so rethrow
            else
                throw ex;
        }
    }
   
    
   /**
     *  Removes the given directory from the SSH server
     *
     *  @param  dirName  Name of remote directory to remove
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public void rmdir(String dirName) 
        throws IOException, FTPException {

        checkConnection(true);

        // check it's a dir
        if (!sftpClient.stat(dirName).isDirectory())
            throw new FTPException(dirName + " is not a directory.");

        // check directory is empty
        List files = sftpClient.ls(dirName);
        for (int i = 0; i < files.size(); i++)
        {
          SftpFile file = (SftpFile)files.get(i);
          // The "." and ".." entries some servers return are skipped. Any other entry makes the
          // call fail before rm is reached.
          if (!file.getFilename().equals(".") &&
              !file.getFilename().equals(".."))
            throw new FTPException("Directory " + dirName + " is not empty");
        }

        sftpClient.rm(dirName);
    }


    /**
     *  Creates a given directory on the SSH server
     *
     *  @param  dirName  Name of remote directory to create
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public void mkdir(String dirName) 
        throws IOException, FTPException {

        checkConnection(true);
        sftpClient.mkdir(dirName);
    }
    
   /**
     *  Change the file permissions of a file on the remote
     *  host.  This may be a file or directory.
     *
     *  @param  perms   New permission string - integer (octal)
     *                   e.g. 777.
     *  @param  file    Name of file to change permissions on
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public void changeMode(String perms, String file) 
        throws IOException, FTPException{
        checkConnection(true);
        // The permission string is parsed as octal, so "755" becomes 493 (0755). A non-octal
        // string throws NumberFormatException before anything is sent.
        sftpClient.chmod(Integer.parseInt(perms, 8), file);
    }

   /**
     *  Change the file permissions of a file on the remote
     *  host.  This may be a file or directory.
     *
     *  @param  perms   New permissions as an integer, e.g. 0777
     *  @param  file    Name of file to change permissions on
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public void changeMode(int perms, String file) 
        throws IOException, FTPException{
        checkConnection(true);
        sftpClient.chmod(perms, file);
    }


    /**
     *  Changes the group of a file on the remote
     *  host.  This may be a file or directory.
     *
     *  @param  group   New group in numeric form
     *  @param  file    Name of file to change permissions on
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public void changeGroup(int group, String file) 
        throws IOException, FTPException {

        checkConnection(true);
        sftpClient.chgrp(group, file);
    }


   /**
     *  Changes the owner of a file on the remote
     *  host.  This may be a file or directory.
     *
     *  @param  owner   New owner in numeric form
     *  @param  file    Name of file to change permissions on
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public void changeOwner(int owner, String file) 
        throws IOException, FTPException {

        checkConnection(true);
        sftpClient.chown(owner, file);
    }


    /**
     *  Sets the file creation mask so that all new files and directories
     *  are created with this umask.
     *
     *  @param  mask    Mask in octal form eg 777, 022
     *
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public void 
    setUmask(String mask) 
        throws FTPException {
        checkConnection(true);
        sftpClient.setUmask(mask);
    }

    /**
     * Returns the umask currently applied to new file creation
     * @return umask in octal form e.g. 022
     */
    public String getUmask() 
        throws FTPException {
        checkConnection(true);
        return sftpClient.getUmask();
    }    


    /**
     *  Ensures that future operations are performed on the
     *  given directory
     *
     *  @param  dirName Name of directory to change to
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public void chdir(String dirName)
        throws IOException, FTPException {
        checkConnection(true);
        sftpClient.cd(dirName);
    }

    
    /**
     *  Changes directory to the parent directory of the current 
     *  directory.
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public void cdup() 
        throws IOException, FTPException {
        checkConnection(true);
        sftpClient.cd("..");
    }


    /**
     *  Gets the modification time for the file specified.
     *
     *  @param  remoteFilename  File to check
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     *
     */
    public Date modtime(String remoteFilename) 
        throws IOException, FTPException {
        checkConnection(true);
        return sftpClient.getModTime(remoteFilename);
    }


    /**
     * Sets the modification date and time on a file.
     *
     * @param remoteFilename the remote filename
     * @param time new file timestamp
     *
     * @throws IOException if there is a error communicating with the server
     * @throws FTPException if there was a problem at the FTP level
     */
    public void setModTime(String remoteFilename, Date time)
        throws IOException, FTPException {
        checkConnection(true);
        sftpClient.setModTime(remoteFilename, time);
    }


    /**
     *  Returns the current working directory
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     */
    public String pwd() 
        throws IOException, FTPException {
        checkConnection(true);
        return sftpClient.pwd();
    }


    /**
     *  Deletes all files matching the pattern (may include wildcards)
     *  in the current remote dir
     *
     *  @param pattern Pattern to delete - may include * and ? 
     *  wildcards
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     * @throws ParseException if there is an error parsing date info returned from the
     * server detailing the contents of the dirctory locations
     */
    public void mdelete(String pattern) 
        throws IOException, FTPException, ParseException {
        recursiveOperations.deleteFilesCurrentDir(this, 
            new WildcardFilter(pattern));
    }


    /**
     *  Deletes all files matching the pattern (may include wildcards).
     *  If you set recurseDirs to true, this will include sub-directories.
     *  If the current remote dir is /var/myremotedir and remoteDir is
     *  specified as mydir, then it is implied that /var/myremotedir/mydir
     *  is to be listed.  If you want an absolutely different listing, then
     *  use the leading /, e.g. /home/user/mydir
     *
     *  @param  remoteDir  Directory relative to current directory where
     *                     pattern matching is to be done, e.g. from which
     *                     deletes will occur.
     *  @param  pattern    Pattern to match against - can include the 
     *                     * and ? characters 
     *  @param  recurseDirs  Set to true if you want matching files to be
     *                     deleted recursively, e.g. including sub-directories.
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     * @throws ParseException if there is an error parsing date info returned from the
     * server detailing the contents of the dirctory locations
     */
    public void mdelete(String remoteDir, String pattern, boolean recurseDirs) 
        throws IOException, FTPException, ParseException {
        recursiveOperations.deleteFiles(this, remoteDir, 
            new WildcardFilter(pattern), recurseDirs);
    }


    /**
     *  Deletes all files matching the pattern (may include wildcards)
     *  in the current remote dir
     *
     *  @param filter FTPFilter to use
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     * @throws ParseException if there is an error parsing date info returned from the
     * server detailing the contents of the dirctory locations
     */
    public void mdelete(FileFilter filter) 
        throws IOException, FTPException, ParseException {
        recursiveOperations.deleteFilesCurrentDir(this, filter);
    }


    /**
     *  Deletes all files matching the pattern (may include wildcards).
     *  If you set recurseDirs to true, this will include sub-directories.
     *  If the current remote dir is /var/myremotedir and remoteDir is
     *  specified as mydir, then it is implied that /var/myremotedir/mydir
     *  is to be listed.  If you want an absolutely different listing, then
     *  use the leading /, e.g. /home/user/mydir
     *
     *  @param  remoteDir  Directory relative to current directory where
     *                     pattern matching is to be done, e.g. from which
     *                     deletes will occur.
     *  @param  filter    Pattern to match against 
     *  @param  recurseDirs  Set to true if you want matching files to be
     *                     deleted recursively, e.g. including sub-directories.
     *
     *  @throws  IOException  socket error
     *  @throws  FTPException if some other error on the FTP protocol level
     * @throws ParseException if there is an error parsing date info returned from the
     * server detailing the contents of the dirctory locations
     */
    public void mdelete(String remoteDir, FileFilter filter, boolean recurseDirs) 
        throws IOException, FTPException, ParseException {
        recursiveOperations.deleteFiles(this, remoteDir, 
            filter, recurseDirs);
    }

    
    /**
     *  Deletes the directory in a recursive fashion
     *  deleting all files and sub-directories also.
     *  If dir is specified as mydir then this is assumed
     *  to be relative to the current dir into which the ssh
     *  connection is made.  To refer to an absolute directory,
     *  use the leading / eg /home/user/foo
     *
     *  @param  dirName  Directory to delete
     *  @param  recursive Must be set to true for recursive delete, 
     *                    e.g. delete all sub-dirs.
     * 
     *  @throws IOException          socket error
     *  @throws FTPException         if some other FTP problem
     * @throws ParseException if there is an error parsing date info returned from the
     * server detailing the contents of the dirctory locations
     */
    public void rmdir(String dirName, boolean recursive)
        throws IOException, FTPException, ParseException {
        if (!recursive)
            rmdir(dirName);
        else
            recursiveOperations.delete(this, dirName);
    }


    /**
     *  Non-recursive multiple put which puts all files matching
     *  a pattern into the current dir.
     *  This will put all files into the current remote dir.
     *
     *  @param  localDir  Directory where file matching is to be 
     *                    done, e.g. from which puts will occur.  
     *  @param  pattern  Pattern to match against - can include the 
     *                     * and ? characters
     * 
     *  @throws IOException          socket error
     *  @throws FTPException         if some other FTP problem
     */
     public void mput(String localDir, String pattern)
         throws IOException, FTPException {
       recursiveOperations.putFilesIntoCurrentDir(this, localDir,
           new WildcardFilter(pattern));
    }


    /**
     *  Non-recursive multiple put which puts all files matching
     *  a pattern into the current dir.
     *  This will put all files into the current remote dir.
     *
     *  @param  localDir  Directory where file matching is to be 
     *                    done, e.g. from which puts will occur.  
     *  @param  filter  File filter to match against
     * 
     *  @throws IOException          socket error
     *  @throws FTPException         if some other FTP problem
     */
     public void mput(String localDir, FileFilter filter)
         throws IOException, FTPException {
       recursiveOperations.putFilesIntoCurrentDir(this, localDir, filter);
    }


    /**
     *  Multiple file put, with recursive ability.
     *
     *  @param  localDir  Directory relative to current dir where pattern
     *                     matching is to be done, e.g. from which puts will occur.
     *  @param remoteDir  Remote dir to put files into - this may be a 
     *                     relative path (relative to the current remote dir)
     *                     or may be a fully specified path if it starts
     *                     with /, e.g. /home/user
     *  @param  pattern  Pattern to match against - can include the
     *                     * and ? characters
     *  @param recursive   Set to true to indicate that the method should
     *                     put matching files recursively.
     * 
     *  @throws IOException          socket error
     *  @throws FTPException         if some other FTP problem
     */
     public void mput(String localDir, String remoteDir, String pattern,
       boolean recursive)
       throws FTPException, IOException {
       recursiveOperations.put(this, localDir, remoteDir, 
           new WildcardFilter(pattern), recursive);
    }


    /**
     *  Multiple file put, with recursive ability.
     *
     *  @param  localDir  Directory relative to current dir where pattern
     *                     matching is to be done, e.g. from which puts will occur.
     *  @param remoteDir  Remote dir to put files into - this may be a 
     *                     relative path (relative to the current remote dir)
     *                     or may be a fully specified path if it starts
     *                     with /, e.g. /home/user
     *  @param  filter File filter
     *  @param recursive   Set to true to indicate that the method should
     *                     put matching files recursively.
     * 
     *  @throws IOException          socket error
     *  @throws FTPException         if some other FTP problem
     */
     public void mput(String localDir, String remoteDir, FileFilter filter,
       boolean recursive)
       throws FTPException, IOException {
       recursiveOperations.put(this, localDir, remoteDir, 
           filter, recursive);
    }


    /**
     *  Download files matching filter from non recursive listing
     *  from current remote dir to current local one
     * 
     *  @param  remoteDir  Directory where file matching is to be done
     *  @param pattern Pattern to match against, can include the 
     *                    * and ? characters.
     * 
     *  @throws IOException       socket error
     *  @throws FTPException      if some other FTP problem
     * @throws ParseException if there is an error parsing date info returned from the
     * server detailing the contents of the dirctory locations
     */
    public void 
    mget(String remoteDir, String pattern)
      throws IOException, FTPException, ParseException 
    {
      recursiveOperations.getFilesFromCurrentDir(this, remoteDir, 
          new WildcardFilter(pattern));
    }

    /**
     *  Download files matching filter from non recursive listing
     *  from current remote dir to current local one
     * 
     *  @param  remoteDir  Directory where file matching is to be done
     *  @param filter FileFilter to match against.
     * 
     *  @throws IOException       socket error
     *  @throws FTPException      if some other FTP problem
     * @throws ParseException if there is an error parsing date info returned from the
     * server detailing the contents of the dirctory locations
     */
    public void 
    mget(String remoteDir, FileFilter filter)
      throws IOException, FTPException, ParseException 
    {
      recursiveOperations.getFilesFromCurrentDir(this, remoteDir, filter);
    }


    /**
     *  Download files matching filter from recursive listing
     *  from current remote dir to current local one
     * 
     *  @param remoteDir  Remote directory to list - this may be a
     *          relative path or an absolute one
     *  @param  localDir  Local directory where pattern matching is to be done.
     *  @param pattern Pattern to match against, can include the 
     *                    * and ? characters.
     *  @param recursive Set to true if the get is to be applied recursively
     * 
     *  @throws IOException       socket error
     *  @throws FTPException      if some other FTP problem
     * @throws ParseException if there is an error parsing date info returned from the
     * server detailing the contents of the dirctory locations
     */
    public void mget(String remoteDir, String localDir, String pattern,
     boolean recursive)
     throws FTPException, IOException, ParseException {
      recursiveOperations.get(this, remoteDir, localDir, 
          new WildcardFilter(pattern), recursive);
   }

    /**
     *  Download files matching filter from recursive listing
     *  from current remote dir to current local one
     * 
     *  @param remoteDir  Remote directory to list - this may be a
     *          relative path or an absolute one
     *  @param  localDir  Local directory where pattern matching is to be done.
     *  @param filter FileFilter to match against.
     *  @param recursive Set to true if the get is to be applied recursively
     * 
     *  @throws IOException       socket error
     *  @throws FTPException      if some other FTP problem
     * @throws ParseException if there is an error parsing date info returned from the
     * server detailing the contents of the dirctory locations
     */
    public void mget(String remoteDir, String localDir, FileFilter filter,
     boolean recursive)
     throws FTPException, IOException, ParseException {
      recursiveOperations.get(this, remoteDir, localDir, 
            filter, recursive);
    }


    /**
     *  Gets the number of files before pausing the client in 
     *  recursive put, get or delete operations.  This prevents
     *  excess client load.
     *
     *  @return  Count at which sleeps will occur
     */
    public int getCountBeforeSleep() {
        return this.recursiveOperations.getCountBeforeSleep();
    }


    /**
     *  Set the number of files before pausing the client in 
     *  recursive put, get or delete operations.  This prevents
     *  excess client load.  This has no effect unless sleeping has
     *  been enabled.
     *
     *  @param  count  Sleep after this number of files
     */
    public void setCountBeforeSleep(int count) {
        this.recursiveOperations.setCountBeforeSleep(count);
    }


    /**
     *  Determine whether sleeping occurs during recursive listings.
     *
     *  @return  true if sleeping is enabled
     */
    public boolean isSleepEnabled() {
        return this.recursiveOperations.isSleepEnabled();
    }


    /**
     *  Set whether sleeping occurs during recursive listings
     *
     *  @param  sleepEnabled true to enable sleeping, false to disable it.
     */
    public void setSleepEnabled(boolean sleepEnabled) {
        this.recursiveOperations.setSleepEnabled(sleepEnabled);
    }


    /**
     *  Gets the sleep time - the time for which the client will sleep
     *  during recursive put, get or delete operations. 
     *  If sleeping is disabled, this will have no effect.
     *
     *  @return  sleepTime in milliseconds.
     */
    public int getSleepTime() {
        return this.recursiveOperations.getSleepTime();
    }

    /**
     *  Sets the sleep time - the time for which the client will sleep
     *  during recursive put, get or delete operations.  This prevents
     *  excess client load.
     *  If sleeping is disabled, this will have no effect.
     *  @param  ms sleepTime in milliseconds.
     */
    public void setSleepTime(int ms) {
        this.recursiveOperations.setSleepTime(ms);
    }
    
    
    /**
     *  Keep the connection alive by sending some "ignore" data on the channel
     */
    public void keepAlive() throws IOException, FTPException {
      log.debug("keepAlive() called - sending ignore");
      // This sends an SSH ignore message on the transport and not an SFTP request, so it works
      // without touching the remote file system.
      ssh.sendIgnore();
    }
    

   /**
     * Close the connection to the server (if it is open)
     *
     * @throws IOException if there is a problem closing the connection
     * @throws FTPException if there is a problem gracefully shutting down the
     * connection
     */
    public void quit() 
        throws IOException, FTPException {
      // quit() requires an open connection, while quitImmediately() tolerates none. The SFTP
      // channel is closed before the SSH transport, so the channel shutdown can still use the
      // link.
      checkConnection(true);

      // disconnect the SFTP layer (closing down the channel) and then
      // disconnect from the SSHclient
      sftpClient.quit();
      sftpClient = null;
      ssh.disconnect();
      ssh.close();

      // reinitialise a new SSH instance
      ssh = new SshClient();
      applySshSettings(ssh);
    }

    /**
     *  Close the connection immediately, without a graceful shutdown
     */
    public void quitImmediately() 
        throws IOException, FTPException {
      if (sftpClient != null) {
        sftpClient.quitImmediately();
        sftpClient = null;
      }
      ssh.close();

      // reinitialise a new SSH instance
      sftpClient = null;
      ssh = new SshClient();
      applySshSettings(ssh);
    }
    
   /** 
     *  Apply our settings to the native SSH client
     *
     *  @param    ssh     SshClient to configure
     */
    private void applySshSettings(SshClient ssh) {
      ssh.setMaxPacketSize(maxPacketSize);
      // The long timeout is narrowed to int, so values above Integer.MAX_VALUE milliseconds wrap.
      ssh.setSocketTimeout((int)serverResponseTimeout);
    }
   
    /** 
     *  Auto-detect the transfer type from the filename, if detection is on
     *
     *  @param    filename     Filename to look at
     */
    private void autodetectTransferType(String filename) {
      if (this.detectTransferMode) {
        // Detection only flips the current type toward the one the filename suggests; a name
        // matching neither list leaves the type unchanged. Callers save the type first and restore
        // it in their finally blocks, so a detected type lasts for one transfer only.
        if (FileTypes.ASCII.matches(filename) && transferType.equals(FTPTransferType.BINARY)) {
          transferType = FTPTransferType.ASCII;
          log.debug("Autodetect on - changed transfer type to ASCII");
        }
        else if (FileTypes.BINARY.matches(filename) && transferType.equals(FTPTransferType.ASCII)) {
          transferType = FTPTransferType.BINARY;
          log.debug("Autodetect on - changed transfer type to binary");
        }
      }
      // the SFTP client is given the type for this transfer
      if (sftpClient != null)
        sftpClient.setType(transferType);
    }

   
   /** 
     * Produce string representation of this object.
     */
    public String 
    toString() {
        // The format is [SFTP,host,port,id].
        StringBuffer sb = new StringBuffer("[");
        sb.append("SFTP").append(",");
        sb.append(getRemoteHost()).append(",");
        sb.append(getRemotePort()).append(",");
        sb.append(getId()).append("]");
        return sb.toString();
    }
}
