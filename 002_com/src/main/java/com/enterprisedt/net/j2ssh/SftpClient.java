package com.enterprisedt.net.j2ssh;

import com.enterprisedt.cryptix.util.core.Hex;
import com.enterprisedt.net.ftp.BandwidthThrottler;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferCancelledException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.j2ssh.connection.ChannelEventListener;
import com.enterprisedt.net.j2ssh.io.IOUtil;
import com.enterprisedt.net.j2ssh.io.UnsignedInteger32;
import com.enterprisedt.net.j2ssh.sftp.FileAttributes;
import com.enterprisedt.net.j2ssh.sftp.SftpFile;
import com.enterprisedt.net.j2ssh.sftp.SftpFileInputStream;
import com.enterprisedt.net.j2ssh.sftp.SftpFileOutputStream;
import com.enterprisedt.net.j2ssh.sftp.SftpSubsystemClient;
import com.enterprisedt.util.debug.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 * <p>High level API for SFTP functionality. This class contains all the methods
 * required to perform file transfer using SFTP.</p>
 *
 * <p>This class should be used in conjunction with an {@link SshClient}, please
 * read the API overview for details.</p>
 *
 * @see com.enterprisedt.net.j2ssh.SshClient
 */
public class SftpClient {

    /* log */
    private Logger log = Logger.getLogger("SftpClient");

    /* line separator bytes */
    private static final byte[] lineSeparatorBytes =
            System.getProperty("line.separator").getBytes();

    // carriage return char
    public static final byte CARRIAGE_RETURN = 0x0d;

    // line feed char
    public static final byte LINE_FEED = 0x0a;

    // line separator for FTP (independent of client platform conventions)
    public static final byte[] FTP_LINE_SEPARATOR = new byte [] {
        CARRIAGE_RETURN,
        LINE_FEED
    };

    /**
     * Prevents the client from attempting to chmod files after a put.
     */
    public final static int DISABLE_CHMOD_AFTER_PUT = 1;

    /**
     * Prevents the client from waiting for the server to acknowledge the
     * channel close request.
     */
    public final static int DISABLE_WAIT_FOR_CHANNEL_CLOSE = 2;
    
    /**
     * Prevents the client from chmoding any directories created.
     */   
    public final static int DISABLE_CHMOD_AFTER_CREATE_DIR = 4;
    
    /**
     * SFTP client channel.
     */
    SftpSubsystemClient sftpChannel;
    
    /**
     * Current working directory for SFTP.
     */
    String remoteDirectory;
    
    /**
     * Current local directory
     */
    String localDirectory;

    /**
     * Default block size for file transfers.
     */
    public static int DEFAULT_BLOCKSIZE = 0xFFFF;

    /** block size for file transfer */
    private int blockSize = DEFAULT_BLOCKSIZE;
    
    /** the disable flags passed by SshClient during construction */
    private int disableFlags = 0;

    /** timeout waiting for response from the server */
    private long serverResponseTimeout = 0;
    
    /** the umask for this sesssion */
    int umask = 022;

    /**
     * Default permissions for created files and directories, masked by the
     * umask (a umask of 022 gives 0755).
     */
    int defaultPermissions = 0777;
    
    /** transfer type */
    private FTPTransferType transferType = FTPTransferType.ASCII;
    
    private String remoteEol = String.valueOf((char) 10);
    
    /** this is the bandwidth limit on puts and gets */
    private BandwidthThrottler throttler = null;
    
    /** do we use parallel reads/writes for this connection (default: yes) */
    private boolean parallelMode = true;
    
    /**
     * Creates a new instance of SftpClient.
     *
     * @param ssh connected SSH client
     * @param blocksize max size of transfer block
     * @param disableFlags flags indicating special behaviour
     *
     * @throws java.io.IOException an IO error occurred
     * @throws FTPException opening the SFTP channel failed
     */
    SftpClient(SshClient ssh, int blocksize, int disableFlags)
            throws IOException, FTPException {
        // Passes a null subsystem and a null listener to the full constructor.
        this(ssh, null, blocksize, disableFlags, null);
    }
    
    /**
     * Creates a new instance of SftpClient on the named subsystem.
     *
     * @param ssh connected SSH client
     * @param subsystem name of the subsystem
     * @param blocksize max size of transfer block
     * @param disableFlags flags indicating special behaviour
     * @param listener channel event listener
     *
     * @throws java.io.IOException an IO error occurred
     * @throws FTPException opening the SFTP channel failed
     */
    SftpClient(SshClient ssh, String subsystem, int blocksize,
               int disableFlags, ChannelEventListener listener)
            throws IOException, FTPException {

        // The channel can only be opened on a connected session, so this fails fast before any
        // state is set.
        if (!ssh.isConnected()) {
            throw new IOException("SshClient is not connected");
        }

        // save flags
        this.disableFlags = disableFlags;

        // open SFTP channel
        log.debug("Opening SFTP channel " + "(maxpacketsize=" + blocksize + ")");

        // set up the channel 
        sftpChannel = ssh.openSftpChannel(subsystem, blocksize, listener);
        // The remote working directory starts as whatever the server reports as its default.
        // Relative remote paths resolve against it from then on.
        remoteDirectory = sftpChannel.getDefaultDirectory();

        // local directory has to be user dir at start of session, otherwise
        // would be whatever sftp server directory was at start of session
        localDirectory = System.getProperty("user.dir");
    }
    
    /**
     * Sets the control channel encoding - used to convert paths to the default
     * character sets. By default, the client uses the platform default character
     * encoding. This may need to be ISO-8859-1 depending on the SFTP implementation.
     * 
     * @param encoding
     * @throws com.enterprisedt.net.ftp.FTPException
     */
    public void setControlEncoding(String encoding) throws FTPException {
        sftpChannel.setControlEncoding(encoding);
    }
    
    /**
     * Returns whether the client is operating in parallel mode for reads and
     * writes. This is enabled by default.
     * 
     * @return a boolean indicating if client is in parallel mode
     */
    public boolean isParallelMode() {
        return parallelMode ;
    }
    
    /**
     * Sets parallel mode on or off (defaults to on). If parallel mode is on,
     * multiple read and write packets are issued to the server, improving read
     * and write rates.
     * 
     * @param mode TRUE to enable parallel mode, FALSE to disable it.
     */
    public void setParallelMode(boolean mode) {
        this.parallelMode = mode;
    }
    
    /**
     * Sets the remote end of line marker. This is required for ASCII transfers
     * only.
     * 
     * @param eol
     */
    public void setRemoteEOL(String eol) {
        log.debug("Setting remote EOL to be '" + Hex.toString(eol.getBytes()) +
            "'");
        this.remoteEol = eol;
    }
    
    /**
     * Sets the time in milliseconds to wait for a response from the server. 
     * Used when waiting for a response to a request.
     * 
     * @param responseTimeout The new ServerResponseTimeout value.
     */
    public void setServerResponseTimeout(long responseTimeout) {
        this.serverResponseTimeout = responseTimeout;
        sftpChannel.setServerResponseTimeout(serverResponseTimeout);
    }
 
    /**
     * Set the maximum transfer rate in bytes per second. Puts and gets will be
     * limited to the rate specified until the transfer rate is set to a value
     * less than or equal to 0.
     * 
     * @param bytesPerSecond the desired number of bytes per second
     */
    public void setMaxTransferRate(int bytesPerSecond) {
        // Any value of zero or below removes the limit completely. A positive value reuses an
        // existing throttler so only its threshold changes.
        if(bytesPerSecond <= 0) {
            this.throttler = null;
            log.debug("No limit now set on transfers");
        } 
        else {
            if(throttler == null)
                throttler = new BandwidthThrottler(bytesPerSecond);
            else
                throttler.setThreshold(bytesPerSecond);
        }
    }
    
    
    /**
     * Retrieve the current maximum transfer rate.
     *
     * @return the maximum transfer rate in bytes per second
     */
    public int getMaxTransferRate() {
        if (throttler != null)
            return throttler.getThreshold();
        
        // -1 means no limit is set.
        return -1;
    }
    
    /**
     * Set the umask for this session. Default value is 022.
     *
     * @param mask the umask
     */
    public int umask(int mask) {
        // Returns the new mask. The value is used as an integer bit mask, so callers pass octal
        // literals such as 022.
        return umask = mask;
    }
    
    /**
     * Set the transfer type. (The client) supports ASCII and BINARY (default is
     * ASCII).
     * 
     * @param type
     */
    public void setType(FTPTransferType type) {
        transferType = type;
    }
    
    /**
     * Makes the given directory the current directory.
     *
     * @param remote the directory to change to
     *
     * @throws java.io.IOException an IO error occurred.
     * @throws FTPException if the directory does not exist
     */
    public void cd(String remote) throws IOException, FTPException {
        
        log.debug("cd(" + remote + ")");
        
        String pathname;
        
        // An empty path resolves to "." instead of the current remoteDirectory string.
        if(remote.equals("")) {
            pathname = ".";
        } else {
            pathname = resolveRemotePath(remote);
        }
        
        // Open a handle to the current directory
        SftpFile dir = sftpChannel.openDirectory(pathname);    
        String actualPath = dir.getAbsolutePath();
        log.debug("cd(actual=" + actualPath + ")");
        // The directory handle is opened only to check that the directory exists and to learn its
        // absolute path. The handle is closed before remoteDirectory changes, so if the open fails
        // the working directory stays as it was.
        sftpChannel.closeHandle(dir.getHandle());
        
        remoteDirectory = actualPath;

    }
    
    /**
     * Resolves the given filename into a form that java.io can understand.
     *
     * @param filename
     *
     * @return local filename
     *
     * @throws java.io.IOException on file system error
     */
    private File resolveLocalFile(String filename) throws IOException {
        
        // Absolute paths are used as given. Relative ones are taken under localDirectory, not
        // under the JVM's working directory, so lcd affects transfers.
        File file = new File(filename);
        
        //
        // First see if the given path is a real file
        //
        if (file.isAbsolute() || filename.startsWith("/")) {
            return file;
        } else {
            //
            // Append the given filename to the current local directory
            //
            String wd = localDirectory;

            if (!filename.startsWith("/"))
                file = new File(wd, filename);
                    
        }
        return file;
    }
    
    /**
     * Resolves the given filename into an absolute path in the remote file
     * system.
     *
     * @param filename
     *
     * @return absolute remote filename
     *
     * @throws java.io.IOException on file system error
     */
    private String resolveRemotePath(String filename) throws IOException {
         // check channel is open
        ensureOpen();
        
        // Joins a relative name onto remoteDirectory with exactly one slash. A trailing "/." is
        // then removed: "/home/u/." becomes "/home/u", and "/." becomes "/". Other "." or ".."
        // segments are left for the server to interpret.
        String newPath;
        
        if (!filename.startsWith("/")) {
            // Append the given filename to SFTP's current remoteDirectory
            newPath = remoteDirectory + ((remoteDirectory.endsWith("/")) ? "" : "/") +
            filename;            
        } else {
            newPath = filename;
        }

        if (newPath.endsWith("/.")) {
            if (newPath.equals("/.")) {
                newPath = "/";
            } else {
                newPath = newPath.substring(0,newPath.length() - 2);
            }
        }

        return newPath;
    }
    
    private void ensureOpen() throws SshException {
        // Every remote path resolution goes through here, so operations on a closed channel fail
        // with SshException before any request is sent.
        if (sftpChannel.isClosed()) {
            throw new SshException("The SFTP connection has been closed");
        }
    }
    
    /**
     * Creates a directory.
     *
     * @param dir the new directory name
     *
     * @throws java.io.IOException an IO error occurred
     * @throws FTPException the request was rejected by the server
     */
    public void mkdir(String dir) throws IOException, FTPException {
        String actual = resolveRemotePath(dir);
        sftpChannel.makeDirectory(actual);
        
        //Apply the default permissions for CHMOD requests
        if((disableFlags & DISABLE_CHMOD_AFTER_CREATE_DIR) == 0)
             chmod(defaultPermissions & ~umask, actual);
    }
    
    /**
     * Creates the specified directory and any parent 
     * directories as required.
     *                             
     * @param dir   directory to create                         
     */
    public void mkdirs(String dir) throws IOException, FTPException {

        /* create a stack of component directories */
        StringTokenizer st = new StringTokenizer(dir, "/");
        // Walks the path one component at a time. For "/a/b" it stats "/a", then "/a/b", creating
        // each one that the stat fails on. A relative path such as "a/b" keeps no leading slash
        // and resolves against remoteDirectory. Empty segments from "//" are skipped by the
        // tokenizer.
        String slash = (dir.startsWith("/")) ? "/" : "";
        while(st.hasMoreElements()) {
            String path = slash + (String)st.nextElement();
            
            /* try to stat the path, if successful, it 
             * exists, so ignore, otherwise attempt to 
             * make the dir */
            try {
                stat(path);
            }
            catch(FTPException ex) {
                // Any FTPException from stat is treated as "does not exist". If mkdir then fails,
                // that exception propagates.
                mkdir(path);            
           }
            slash = path + "/";
        }
    }
    
    /**
     * Retrieves the current working directory.
     * 
     * @return current working directory
     */
    public String pwd() {            
        return remoteDirectory;
    }
    
    /**
     * Lists the contents of the current remote directory.
     * 
     * @return  list of SftpFile objects
     *
     * @throws java.io.IOException an IO error occurred.
     * @throws FTPException the request was rejected by the server
     */
    public List ls() throws IOException, FTPException {
        return ls(remoteDirectory);        
    }
    
    /**
     * Lists the contents of the specified remote directory.
     *
     * @param dir the directory to list
     *
     * @return list of SftpFile objects
     *
     * @throws java.io.IOException an IO error occurred.
     * @throws FTPException the request was rejected by the server
     */
    public List ls(String dir) throws IOException, FTPException {            
    
        if(log.isDebugEnabled()) {
            log.debug("Getting listing for " + dir);
        }

        // resolve directory
        String actual = resolveRemotePath(dir);
        if(log.isDebugEnabled()) {
            log.debug("Resolved " + dir + " => " + actual);
        }

        // get the absolute path
        String absolute = sftpChannel.getAbsolutePath(actual);
        if(log.isDebugEnabled()) {
            log.debug("Absolute resolve " + actual + " => " + absolute);
        }

        // open the directory and read entries until the listing is exhausted
        SftpFile file = new SftpFile(absolute, null, sftpChannel);
        // The listing is read in batches. listChildren appends entries to dirlist until it returns
        // -1, and the handle is closed afterwards.
        sftpChannel.openDirectory(file);
        Vector<SftpFile> dirlist = new Vector<SftpFile>();
        while(sftpChannel.listChildren(file, dirlist) > -1)
            ;

        file.close();

        return dirlist;
    }
    
    /**
     * Makes the given local directory the current local directory.
     *
     * @param local the local directory
     *
     * @throws java.io.IOException an IO error occurred.
     */
    public void lcd(String local) throws IOException {
        File file;
        
        if(!isAbsolutePath(local)) {
            file = new File(localDirectory, local);
        } else {
            file = new File(local);
        }
        
        if(file.isDirectory()) {
            // Stores the canonical form, so "." and ".." segments and symbolic links are resolved
            // once, at cd time.
            localDirectory = file.getCanonicalPath();
        } else {
            throw new IOException(local + " is not a directory");
        }
    }
    
    private static boolean isAbsolutePath(String path) {
        File f = new File(path);
        return f.isAbsolute();
    }
    
    /**
     * Retrieves the current local working directory.
     * 
     * @return path of current working directory
     */
    public String lpwd() {            
        return localDirectory;       
    }
    
    /**
     * Copies the stream unchanged in blockSize chunks. total is cumulative, and both the throttler
     * and the monitor receive the running byte count, not the size of each chunk.
     */
    private void transferBinary(InputStream is, OutputStream os, 
                             FileTransferProgress monitor) 
        throws IOException, FTPException
    {
        int read = 0;
        long total = 0;
        // create buffers for file data
        byte[] buffer = new byte[blockSize];
       
       // Clears any cancel flag left over from an earlier transfer before this one starts.
       // Cancellation is checked once per block, so it takes effect at a block boundary.
       if (monitor != null) {
           monitor.unCancel();
       }

       // Resets the throttler so its rate calculation starts from this transfer's zero byte count.
       if (throttler != null) {
           throttler.reset();
       }
        
        // otherwise binary read
        while ((read = is.read(buffer)) > -1) {
            // check for cancellation request
            if ((monitor != null) && (monitor.isCancelled())) {
                throw new FTPTransferCancelledException();
            }
            
            // A zero-length read is skipped. Only -1 ends the loop.
            if (read > 0) {
                os.write(buffer, 0, read);

                total += read;

                // throttle transfer if nec.
                if (throttler != null) {
                    throttler.throttleTransfer(total);
                }   

                // notify monitor that we have progressed                    
                if (monitor != null) {
                    monitor.progressed(total);
                }
            }            
        }
    }
    
    /**
     * High level API method to get a file. This method will attempt to resume 
     * if the
     * resume flag is set and the localfile exists.
     * 
     * @param remote String the remote file
     * @param local String the local file to stream data to
     * @param monitor FileTransferProgress callback (may be null)
     * @param resume boolean flag indicates whether file transfer should be
     * resumed if the localfile already exists
     * @throws IOException IO error
     * @throws FTPException sftp or local file system error
     */
    public FileAttributes get(String remote, String localfile, 
                 FileTransferProgress monitor, boolean resume) 
    throws IOException, FTPException {
        // If the local file did not exist, it is created first and deleted again if the download
        // fails with FTPException. A file that already existed is never removed.
        File local = resolveLocalFile(localfile);
        boolean localExists = local.exists();
        if(!localExists) {
            local.createNewFile();
            log.debug("Created file: " + local.getAbsolutePath());
        }
        // The second argument opens in append mode when resuming, so the bytes already present are
        // kept. The local file's length then becomes the number of remote bytes to skip.
        FileOutputStream fout = new FileOutputStream(local.getAbsolutePath(), resume);
        
        long resumePoint = 0;
         
        if (resume) {
            // previous length of file is position to resume
            resumePoint = local.length();
        }
        
        try {
           // The overload called here closes fout in its finally block, so fout is not closed
           // again here.
           return get(remote, fout, monitor, resumePoint);
        } 
        catch (FTPException ex){
           if(!localExists){
              log.debug("Deleting file: " + local.getAbsolutePath());
              local.delete();
           }
           throw ex;
        }
        
    }    
    
    public SftpFileInputStream getInputStream(String remote)
    throws IOException, FTPException {

        //get the names
        String remotefile = resolveRemotePath(remote);    
       
        //get the file attributes
        stat(remotefile);
            
        //get the remote file, opened for reading (flag 1)
        return new SftpFileInputStream(sftpChannel.openFile(remotefile, 1));      
    } 

    /**
     * Downloads the specified file and writes the data to the given output
     * stream.
     *
     * @param remote the remote filename
     * @param local the output stream
     * @param monitor a callback that will receive progress data (may be null)
     * @param resumePoint if > 0, then resumes an aborted transfer
     *
     * @throws java.io.IOException an IO error occurred
     * @throws FTPException the request was rejected by the server
     */
    public FileAttributes get(String remote, OutputStream local, 
                 FileTransferProgress monitor, long resumePoint)
            throws IOException, FTPException {

        InputStream in = null;
        FileAttributes attrs;
        
        //get the names
        String remotefile = resolveRemotePath(remote);    

        log.info("get(" + remotefile + ")");

        try {
            // get the file attributes
            attrs = stat(remotefile);

            if(monitor != null) {
                // The size reported to the monitor is the full remote size, even when resuming.
                monitor.started(attrs.getSize().longValue(), remotefile);
            }

            // copy the remote into the local (remote file opened for reading)
            in = new SftpFileInputStream(
                    sftpChannel.openFile(remotefile, 1));

            if (resumePoint > 0) {
                log.debug("Resuming get transfer => skipping " + resumePoint + " bytes");
                // Skips the bytes that are already local; a remote file shorter than that ends in
                // EOFException.
                in.skipNBytes(resumePoint);
            }     

            // In ASCII mode remoteEol is turned into bytes with the platform charset and mapped to
            // this platform's line separator. Any other type is copied byte for byte.
            if (transferType.equals(FTPTransferType.ASCII)) {
                copyAsciiGet(in, local, remoteEol.getBytes(), 
                    lineSeparatorBytes, monitor);
            } else {
                transferBinary(in, local, monitor);
            }

            // cleanup anticipated if errors don't occur
            if (monitor != null) {
                monitor.completed();
            }            
        
        } catch (FTPException ex) {
            log.error("get(" + remotefile + ") failed", ex);
            throw ex;
        } catch (IOException ex) {
            log.error("get(" + remotefile + ") failed", ex);
            throw ex;
        } finally {
            // close remote file
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {

                // log this
                log.error("Failed to close input stream in get()", e);
            }

            // close local file
            try {
                // The caller's stream is always closed, on success and on failure alike.
                if (local != null) {
                    local.close();
                }
            } catch (IOException e) {

                // log this
                log.error("Failed to close output stream in get()", e);
            }
        }
        
        // return the files attributes
        return attrs;
    }
    
    /**
     * Downloads and converts remote EOL convention to local. 
     * 
     * @param is InputStream
     * @param os OutputStream
     * @param remoteEol
     * @param localEol
     * @param monitor FileTrasnferProgress - if not null receives transfer 
     * progress updates
     * 
     * @throws IOException
     * @throws FTPException
     */
    private void copyAsciiGet(InputStream is, OutputStream os, byte[] remoteEol,
         byte[] localEol, FileTransferProgress monitor) 
            throws IOException, FTPException
    {
        log.debug("ENTRY - getASCIIFile");

        int read = 0;
        int state = 0;
        long total = 0;
        
        // create buffers and streams for file data
        byte[] buffer = new byte[blockSize];
        byte[] eolBuf = new byte[remoteEol.length];
        ByteArrayOutputStream bout = new ByteArrayOutputStream(blockSize*2);
        
        if (monitor != null) {
            monitor.unCancel();
        }
        
        if (throttler != null) {
            throttler.reset();
        }
        
        // do ASCII get #1 - expands EOL markers to local conventions
        while ((read = is.read(buffer)) > -1) {
            // check for cancellation request
            if ((monitor != null) && (monitor.isCancelled())) {
                throw new FTPTransferCancelledException();
            }
                     
            bout.reset();
            if (read > 0) {   
                for (int i = 0; i < read; i++) {
                    // handle EOL
                    if (buffer[i] == remoteEol[state]) {

                        //buffer the byte and increment state
                        eolBuf[state] = buffer[i];
                        state++;

                        // if EOL match then replace with local EOL
                        if (state == remoteEol.length) {              
                            // write line separator
                            bout.write(localEol);
                            // total counts output bytes, not input bytes, so progress and
                            // throttling follow the converted size.
                            total += localEol.length;

                            state = 0;
                        }   
                     } else {                        
                        // write any line sep char read to date
                        if (state > 0) {
                            bout.write(eolBuf,0,state);  
                            total += state;
                        }
                        
                        // then write the byte
                        bout.write(buffer[i]);
                        total++;
                                      
                        state = 0; 
                    }
                } // end for

                // bout is reset for every block, so each write to os holds exactly one converted
                // block. Its capacity is blockSize*2 because expansion can at most double a block,
                // for example when each single-byte EOL becomes CR LF.
                byte[] converted = bout.toByteArray();
                os.write(converted, 0, converted.length);
                
                 // throttle transfer if nec.
                if (throttler != null) {
                    throttler.throttleTransfer(total);
                }

                // notify monitor that we have progressed                    
                if (monitor != null) {
                    monitor.progressed(total);
                }
            }
        }
            
        // if we got to here with state > 0, a partial remote line separator
        // is at the end of the file => write the buffered bytes as they are
        if (state > 0) {
            os.write(eolBuf, 0, state);
            total += state;
        }
        
        log.debug("EXIT - getASCIIFile");
    }
    
    /**
     * Upload an ASCII file, translating LF and CR+LF line endings to the
     * remote EOL on the fly.
     *
     * @param is the local file
     * @param os the remote file
     * @param remoteEol EOL convention to use at remote end
     * @param monitor a callback that will receive progress data (may be null)
     *
     * @throws java.io.IOException an IO error occurred
     * @throws FTPException the request was rejected by the server
     */
    private void copyAsciiPut(InputStream is, OutputStream os, 
               byte[] remoteEol, FileTransferProgress monitor) 
        throws IOException, FTPException
        {
        log.debug("ENTRY - putASCIIFile");

        int read = 0;
        int state = 0;
        long total = 0;
        
        // create buffers and streams for file data
        byte[] buffer = new byte[blockSize];
        byte[] eolBuf = new byte[FTP_LINE_SEPARATOR.length];
        ByteArrayOutputStream bout = new ByteArrayOutputStream(blockSize*2);
        
        if (monitor != null) {
            monitor.unCancel();
        }
        
        if (throttler != null) {
            throttler.reset();
        }
        
        // do ASCII put #1
        while ((read = is.read(buffer)) > -1) {
            // check for cancellation request
            if ((monitor != null) && (monitor.isCancelled())) {
                throw new FTPTransferCancelledException();
            }
            
            bout.reset();
            if (read > 0) {   
                for (int i = 0; i < read; i++) {
                    // handle EOL
                    if ((buffer[i] == LINE_FEED) && (state == 0)) {
                            
                        // if LINE_FEED then write remote line sep
                        bout.write(remoteEol);
                        total += remoteEol.length;

                    } else if (buffer[i] == FTP_LINE_SEPARATOR[state]) {
                        
                        //buffer the byte and increment state
                         eolBuf[state] = buffer[i];
                         state++;

                         // if EOL match then write to output stream replacing 
                         // with remote line sep
                         if (state == FTP_LINE_SEPARATOR.length) {              
                             // write line separator
                            bout.write(remoteEol);
                            total += remoteEol.length;

                            state = 0;
                         }   
                    } else {
                        // a lone carriage return counts as a line separator
                        if (state > 0) {
                            bout.write(remoteEol);                        
                            total += remoteEol.length;
                        }
                                                                 
                        // then write the byte
                        bout.write(buffer[i]);                        
                        total++;
                        
                        state = 0;                     
                    }
                } // end for

                byte[] converted = bout.toByteArray();
                os.write(converted, 0, converted.length);
                
                 // throttle transfer if nec.
                if (throttler != null) {
                    throttler.throttleTransfer(total);
                }

                // notify monitor that we have progressed                    
                if (monitor != null) {
                    monitor.progressed(total);
                }                
            }
        }
            
        // if we got to here with state > 0, means line separator or
        // carriage return is at the end of the file => write corresponding 
        // EOL for remote platform
        if (state > 0) {         
            os.write(remoteEol, 0, remoteEol.length);
            total += remoteEol.length; 
            state = 0;
        }
        
        log.debug("EXIT - putASCIIFile");
    }
    
    public boolean isClosed() {
        return sftpChannel.isClosed();
    }
    
    /**
     * If the remote file exists, it keeps its current permissions and is opened for write (2). A
     * non-resume open adds create|truncate (24). When resuming, it is opened without truncation
     * and the stream is told to append. A missing file falls to the catch block and is created
     * with the umasked default permissions.
     */
    public SftpFileOutputStream getOutputStream(String remote, boolean resume)
            throws IOException, FTPException {

        //check names
        String remotefile = resolveRemotePath(remote);
        log.debug("remote path=" + remotefile);

        //local initialisations
        InputStream in = null;
        long resumePoint = 0;
        SftpFile handle = null;
        SftpFileOutputStream out;

        try {

            // The FTPException from stat is what sends a missing file to the create path in the
            // catch block below.
            FileAttributes attrs = stat(remotefile);
            resumePoint = attrs.getSize().longValue();

            //if resuming calculate the resumePoint
            if (resume && resumePoint > 0) {
                // previous length of file is position to resume
                log.debug("Appending at position=" + resumePoint);
            }

            // 2 = write; 24 = create | truncate
            int openFlags = 0;
            if (!resume) {
                openFlags = 24;
            }

            //set the file attributes
            FileAttributes localAttrs = new FileAttributes();
            localAttrs.setPermissions(attrs.getPermissions());

            //get the remote file
            out =  new SftpFileOutputStream(parallelMode, 
                        sftpChannel.openFile(remotefile, openFlags | 2, localAttrs), 
                        resume);
        } catch (FTPException ex) {

            // file does not exist
            FileAttributes localAttrs = new FileAttributes();

            //set the file attributes
            localAttrs.setPermissions(
                    new UnsignedInteger32(defaultPermissions & ~umask));
            // 10 = write | create
            out = new SftpFileOutputStream(parallelMode, 
                sftpChannel.openFile(remotefile, 10, localAttrs));

        }
        return out;
    }
                

    /**
     * Uploads the specified file. Resumes file transfer from the start of the
     * file if requested and if file already exists.
     *
     * @param local the local filename
     * @param remote the remote filename
     * @param monitor an optional callback to receive progress data (may be
     * null)
     * @param append if true, the output stream should be appended
     * @param resume resumes an aborted transfer
     *
     * @throws java.io.IOException an IO error occurred
     * @throws FTPException the request was rejected by the server
     */
    public void put(String local, String remote, 
        FileTransferProgress monitor, boolean append, boolean resume) 
            throws IOException, FTPException {
        File localFile = resolveLocalFile(local);
        log.debug("put(" + localFile.getAbsolutePath() + "," + remote + ")");

        // The stream is closed by the overload called at the end of this method.
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(localFile), 32768);
  
        try {
            // If the target is an existing directory, the upload goes into it under the local
            // file's own name. For example, "dir" becomes "dir/report.txt". If stat fails, the
            // name is used as given.
            FileAttributes remoteAttrs = stat(remote);
            
            // If we are sending a single file to remote directory
            // then filename should be file path minus directories
            if (remoteAttrs.isDirectory()) { 
                File local_file_object = new File(local);
                remote = remote
                        + ((remote.endsWith("/")) ? "" : "/")
                        + local_file_object.getName();
            }
        } catch (FTPException e) {
            // file doesn't exist
        }

        put(in, remote, monitor, append, resume);
    }
    
    /**
     *
     * @param in InputStream - streams data from this input stream to the remote
     * @param remote String - remote file name 
     * @param monitor FileTransferProgress - progress monitor
     * @param append boolean - append to exisiting file instead of overwrite
     * @param resume boolean - resume file upload
     * @throws IOException IO error
     * @throws FTPException sftp or local file system error
     */
    public void put(InputStream in, String remote,
            FileTransferProgress monitor, boolean append, boolean resume)
            throws IOException, FTPException {

        // check names
        String remotefile = resolveRemotePath(remote);
        log.debug("put(remote path=" + remotefile + ")");

        SftpFileOutputStream out = null;
        long resumePoint = 0;
        FileAttributes attrs;
        UnsignedInteger32 perms = null;


        try {

            int openFlags;

            try {
                
                // For an existing file, resumePoint is its current remote size. Resuming forces
                // append, and the same number of bytes is then skipped from the input so that only
                // the missing tail is sent.
                FileAttributes rattr = stat(remotefile);
                resumePoint = rattr.getSize().longValue();

                // if resuming calculate the resumePoint
                if (resume && resumePoint > 0) {
                    // previous length of file is position to resume
                    append = true;
                    log.debug("Resuming at resumepoint=" + resumePoint);
                }

                // 24 = create | truncate, combined with 2 = write below
                openFlags = 0;

                // Without append the open uses write|create|truncate (2|8|16). With append it is
                // write only, and the stream appends.
                if (!append) {
                    openFlags = 24;
                }

                // set the file attributes
                attrs = new FileAttributes();

                // get default permissions of remote file, and set the file
                // attributes to those
                perms = rattr.getPermissions();
                attrs.setPermissions(perms);

                // now open the remote file and wrap in an sftp stream
                out = new SftpFileOutputStream(
                        parallelMode,
                        sftpChannel.openFile(remotefile, openFlags | 2, attrs),
                        append);
                if (resume && resumePoint > 0) {
                    in.skip(resumePoint);
                }

            } catch (FTPException ex) {
                // file does not exist => need to use default permissions to create
                attrs = new FileAttributes();

                perms = new UnsignedInteger32(defaultPermissions & ~umask);
                attrs.setPermissions(perms);

                // 26 = write | create | truncate
                openFlags = 26;

                out = new SftpFileOutputStream(parallelMode,
                        sftpChannel.openFile(remotefile, openFlags, attrs));
            }

            if (monitor != null) {
                // available() is used as the total size, so the figure given to the monitor
                // depends on what the stream reports at this point.
                monitor.started(in.available(), remotefile);
            }

            // stream the file
            if (transferType.equals(FTPTransferType.ASCII)) {
                copyAsciiPut(in, out, remoteEol.getBytes(), monitor);
            } else {
                transferBinary(in, out, monitor);
            }
        } catch (FTPException ex) {
            log.error("put(" + remotefile + ") failed", ex);
            throw ex;
        } catch (IOException ex) {
            log.error("put(" + remotefile + ") failed", ex);
            throw ex;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // just log this
                log.error("Failed to close output stream in put()", e);
            }

            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // just log this
                log.error("Failed to close input stream in put()", e);
            }
        }

        if (monitor != null) {
            monitor.completed();
        }
        
        // chmod after put unless disabled
        if((disableFlags & SftpClient.DISABLE_CHMOD_AFTER_PUT) == 0) {
            try {
                // Check if we actually need to do this
                if (!perms.equals(stat(remote).getPermissions())) {
                    chmod(perms.intValue(), remotefile);
                }
            } catch (Exception e) {
                log.warn("Failed to chmod remote file ("
                        + e.getMessage()
                        + ") - skipping");
            }
        }
    }
    
    /**
     * Sets the owner of the file.
     *
     * @param uid the owner
     * @param path the file
     *
     * @throws java.io.IOException an IO error occurred
     * @throws FTPException the request was rejected by the server
     */
    public void chown(int uid, String path) 
            throws IOException, FTPException {
        log.debug("chown(" + uid + "," + path + ")");
        String actual = resolveRemotePath(path);
        log.debug("chown(actual=" + actual + ")");
        // Reads the current attributes and changes only the UID, so the other fields are sent back
        // as read.
        FileAttributes attrs = sftpChannel.getAttributes(actual);
        attrs.setUID(new UnsignedInteger32(uid));
        sftpChannel.setAttributes(actual, attrs);
    }
    
    /**
     * Sets the group of the file.
     *
     * @param gid the group
     * @param path the file
     *
     * @throws java.io.IOException an IO error occurred
     * @throws FTPException the request was rejected by the server
     */
    public void chgrp(int gid, String path) 
            throws IOException, FTPException {
        log.debug("chgrp(" + gid + "," + path + ")");
        String actual = resolveRemotePath(path);
        log.debug("chgrp(actual=" + actual + ")");
        FileAttributes attrs = sftpChannel.getAttributes(actual);
        attrs.setGID(new UnsignedInteger32(gid));
        sftpChannel.setAttributes(actual, attrs);
    }
    
    /**
     * Sets the permissions of the file.
     *
     * @param perms the permissions
     * @param path the file
     *
     * @throws java.io.IOException an IO error occurred
     * @throws FTPException the request was rejected by the server
     */
    public void chmod(int perms, String path) 
            throws IOException, FTPException {
		log.debug("chmod(" + Integer.toString(perms, 8) + "," + path + ")");
        String actual = resolveRemotePath(path);
        log.debug("chmod(actual=" + actual + ")");
        sftpChannel.changePermissions(actual, perms);
    }
    
    /**
     * Gets the modififcation time for the file.
     *
     * @param filename the file
     *
     * @throws java.io.IOException an IO error occurred
     * @throws FTPException the request was rejected by the server
     */
    public Date getModTime(String filename) 
            throws IOException, FTPException {
        
        String file = resolveRemotePath(filename);
        log.debug("getModTime(actual=" + file + ")");
        FileAttributes attrs = sftpChannel.getAttributes(file);
      
        // SFTP times are whole seconds since the epoch, and Date uses milliseconds, so 1700000000
        // becomes 1700000000000.
        return new Date(attrs.getModifiedTime().longValue() * 1000L);            
    }
    
    /**
     * Sets the modififcation time for the file.
     *
     * @param filename the file
     *
     * @throws java.io.IOException an IO error occurred
     * @throws FTPException the request was rejected by the server
     */
    public void setModTime(String filename, Date modtime) 
            throws IOException, FTPException {
       
        String file = resolveRemotePath(filename);
        
        log.debug("setModTime(actual=" + file + ")");
        
        FileAttributes attrs = sftpChannel.getAttributes(file);
        
        FileAttributes newattrs = new FileAttributes();
        // Truncates to whole seconds. The current access time is kept, and only the times are
        // placed in the new attribute set.
        UnsignedInteger32 mtime = new UnsignedInteger32(modtime.getTime() / 1000L);
        newattrs.setTimes(attrs.getAccessedTime(), mtime);
        sftpChannel.setAttributes(file, newattrs);            
    }
    
    /**
     * Sets the umask to use for remote files. Must be an octal string of 4
     * digits e.g. 0022.
     * 
     * @param umaskString
     * @throws FTPException
     */
    public void setUmask(String umaskString) throws FTPException {       
        
        try {
            // Parsed as octal, so "0022" gives 18, which is 022. Non-octal input becomes an
            // FTPException.
            umask = Integer.parseInt(umaskString, 8);
        } catch (NumberFormatException e) {
            throw new FTPException("umask must be 4 digit octal number e.g. 0022");
        }
    }
    
    /**
     * Returns the current umask as a 4 digit octal number e.g. 0022
     * 
     * @return the umask.
     */
    public String getUmask() {
        // pad out the length to 4 digits
        String octalStr = Integer.toOctalString(umask);
        StringBuffer umaskStr = new StringBuffer();
        // Pads to four digits. A umask of 022 gives "22", which becomes "0022".
        for (int i = octalStr.length(); i < 4; i++) {
            umaskStr.append("0");
        } 
        umaskStr.append(octalStr);
        return umaskStr.toString();
    }
    
    /**
     * Renames an existing file on the remote file system.
     *
     * @param oldpath the current filename
     * @param newpath the new filename
     *
     * @throws java.io.IOException an IO error occurred
     * @throws FTPException the request was rejected by the server
     */
    public void rename(String oldpath, String newpath) 
            throws IOException, FTPException {
        
        String oldActual = resolveRemotePath(oldpath);
        String newActual = resolveRemotePath(newpath);               
        sftpChannel.renameFile(oldActual, newActual);
    }
    
    /**
     * Select the method for deleting remote files and directories.
     *
     * @param path the path to the file
     *
     * @throws java.io.IOException an IO error occurred
     * @throws FTPException the request was rejected by the server
     */
    public void rm(String path) throws IOException, FTPException {

        String actual = resolveRemotePath(path);
            // Chooses the SFTP remove call from the attribute type, because directories and files
            // use different requests.
            if(sftpChannel.getAttributes(actual).isDirectory())
                sftpChannel.removeDirectory(actual);
            else
                sftpChannel.removeFile(actual);
    }

    /**
     * Deletes a directory tree. If force is false, a listing with entries other than "." and ".."
     * is refused. If recurse is false, a subdirectory inside causes an IOException. Entries that
     * are neither file nor directory are not removed one by one, so the final removeDirectory
     * depends on the server.
     */
    public void rm(String path, boolean force, boolean recurse) throws IOException, FTPException {
        
        String actual = resolveRemotePath(path);
        if(sftpChannel.getAttributes(actual).isDirectory())
        {
            // ls takes the original path, which resolves to the same directory as actual.
            List files = ls(path);
            
            int entries = files.size();
            for (Iterator i = files.iterator(); i.hasNext(); ) {
                String name = ((SftpFile) i.next()).getFilename();
                if (name.equals(".") || name.equals(".."))
                    entries--;
            }
            if (!force && entries > 0){
                throw new FTPException("Cannot delete non-empty directory, use force=true to overide");
            }
            
            for(Iterator i = files.iterator(); i.hasNext(); ) 
            {
                SftpFile currentFile = (SftpFile) i.next();
                
                // "." and ".." appear in listings and must not be followed, or the recursion would
                // never end.
                if (currentFile.isDirectory() 
                    && !currentFile.getFilename().equals(".") 
                    && !currentFile.getFilename().equals("..")) 
                {
                    if (recurse){
                        rm(currentFile.getAbsolutePath(), force, recurse);
                    } else {
                        throw new IOException("Directory has contents, cannot delete without recurse=true");
                    }
                } else if (currentFile.isFile()){
                    // Delete the remote file
                   sftpChannel.removeFile(currentFile.getAbsolutePath());
                }
           }
            sftpChannel.removeDirectory(actual);
        }else{
            sftpChannel.removeFile(actual);
        }        
    }

    
    
    /**
     * Creates a symbolic link on the remote host.
     *
     * @param linkname the link name
     * @param targetname the target of the link
     *
     * @throws java.io.IOException an IO error occurred
     * @throws FTPException the request was rejected by the server
     */
    public void symlink(String linkname, String targetname) 
            throws IOException, FTPException {
        
        String linkActual = resolveRemotePath(linkname);
        String targetActual = resolveRemotePath(targetname);
        sftpChannel.createSymbolicLink(linkActual, targetActual);
    }
    
    /**
     * Returns the target of a symbolic link.
     *
     * @param path the link
     *
     * @return the target of the link
     *
     * @throws java.io.IOException an IO error occurred
     * @throws FTPException the request was rejected by the server
     */
    public String getSymbolicLinkTarget(String path) 
            throws IOException, FTPException {
        log.debug("Getting link target for '" + path + "'");
        String actual = resolveRemotePath(path);
        log.debug("Resolved link: " + actual);
        return sftpChannel.getSymbolicLinkTarget(actual);
    }
    
    /**
     * Get file attributes for a given directory entry.
     *
     * @param path the path to the file
     *
     * @return FileAttributes
     *
     * @throws java.io.IOException an IO error occurred
     * @throws FTPException the request was rejected by the server
     */
    public FileAttributes stat(String path) 
        throws IOException, FTPException     
    {
        String actual = resolveRemotePath(path);
        return sftpChannel.getAttributes(actual);
    }
    
    /**
     * Retrieves the absolute path to a file/directory on the server.
     *
     * @param path the path to resolve
     *
     * @return the corresponding absolute path
     *
     * @throws java.io.IOException an IO error occurred
     * @throws FTPException the request was rejected by the server
     */
    public String getAbsolutePath(String path) 
            throws IOException, FTPException {      
        String actual = resolveRemotePath(path);
        return sftpChannel.getAbsolutePath(actual);
    }
    
    /**
     * Closes the SFTP session and the underlying socket.
     *
     * @throws java.io.IOException an IO error occurred
     */
    public void quit() throws IOException {
        log.debug("quit() called");
        
        // issue the request to close the channel
        sftpChannel.close();
        
        /* now wait for the close channel ack to come in, giving up
         * after the server response timeout if the sftp channel is
         * not already closed.
         */        
        if ((disableFlags & DISABLE_WAIT_FOR_CHANNEL_CLOSE) == 0) {
            long startTime = System.currentTimeMillis();
            // Polls every 100 ms until the close is acknowledged. With serverResponseTimeout at 0
            // or below it waits with no time limit. An interrupt is swallowed and polling
            // continues.
            while (sftpChannel.isOpen()) {
                // check for timeout
                if (this.serverResponseTimeout > 0) {
                    long now = System.currentTimeMillis();
                    if (now - startTime > serverResponseTimeout) {
                        log.debug("Timed out waiting for channel close ack");
                        break;
                    }
                }

                try {
                    Thread.sleep(100);
                    log.debug("Waiting for close channel ack");
                } catch (InterruptedException e) {
                    // ignore
                }
            }

            if (sftpChannel.isClosed()){
                log.debug("Channel close ack received");
            }
        } else {
            log.debug("Not waiting for close channel ack");
        }
    }
    
    /**
     * Closes the SFTP session and the close request will be sent and
     * the channel closed immediately.
     * 
     * @throws IOException
     */
    public void quitImmediately() throws IOException {
        log.debug("quit() called");
        
        // issue the request to close the channel
        sftpChannel.close();
    }
    
    
    /**
     * Package-private access to the underlying channel.
     */
    SftpSubsystemClient getSubsystemClient(){
        return sftpChannel;
    }
    
    /**
     * Push the contents of a local directory to a remote directory
     * 
     * @param localDir String the local directory name
     * @param remoteParent String the remote directory name
     * @param subdirectories boolean - descend into subdirectories
     * @param delete boolean - delete remote files and directories not present
     * in local
     * @param update boolean - perform the synchronisation, otherwise just
     * report differences
     * @param monitor FileTransferProgress - progress monitor
     * @return DirectoryOperation
     * @throws IOException IO error
     * @throws FTPException sftp or local file system error
     */
    public DirectoryOperation copyLocalDirectory(
            String localDir, String remoteParent, boolean subdirectories, 
            boolean delete, boolean update, FileTransferProgress monitor) 
        throws IOException, FTPException {
        DirectoryOperation operation = new DirectoryOperation();
        // create the remote directory
        String rd = pwd();
        String ld = lpwd();
        // Uploads into remoteParent/<local directory name>/. rpath always ends in "/" so file
        // names can be appended directly. The directory is created only when update is true.
        File localDirectory = resolveLocalFile(localDir);
        
        
        remoteParent = resolveRemotePath(remoteParent);
        
        String rParent = remoteParent + (remoteParent.endsWith("/") ? "" : "/");
        String rpath = rParent + localDirectory.getName();
        rpath = rpath + (rpath.endsWith("/") ? "" : "/");
        if(update)
            try {
                stat(rpath);
            }
            catch(FTPException ex) {
                mkdir(rpath);
            }
        
        // upload all the files to the remote directory
        File[] files = localDirectory.listFiles();
        
        if(files != null) {
            for(int i = 0; i < files.length; i++) {
                if(!files[i].isDirectory() || 
                        files[i].getName().equals(".") || 
                        files[i].getName().equals("..")) {
                    if(files[i].isFile()) {                        
                        try {                            
                            FileAttributes attrs = stat(rpath+files[i].getName());
                            
                            // A file counts as unchanged when both size and modification time
                            // match. Local time is in milliseconds and is truncated to seconds for
                            // comparison with the remote value.
                            if(files[i].length() == attrs.getSize().longValue() && 
                                    ((files[i].lastModified()/1000) == attrs.getModifiedTime().longValue()))
                                operation.addUnchangedFile(files[i]);
                            else
                                operation.addUpdatedFile(files[i]);                            
                        } 
                        catch(FTPException ex) {
                            operation.addNewFile(files[i]);
                        }
                        
                        if(update) {
                            // The put always overwrites (no append, no resume). After it, both
                            // remote times are set to the local modification time, so the next
                            // comparison finds the file unchanged.
                            put(files[i].getAbsolutePath(), 
                                rpath + files[i].getName(), monitor, false, false);

                            FileAttributes attrs = stat(rpath + files[i].getName());
                            attrs.setTimes(
                                new UnsignedInteger32(files[i].lastModified()/1000),
                                new UnsignedInteger32(files[i].lastModified()/1000));
                            sftpChannel.setAttributes(rpath + files[i].getName(), attrs);
                        }
                    }
                }
                else {
                    if(subdirectories) {
                        File subdirectory = new File(localDirectory, files[i].getName());
                        DirectoryOperation op = copyLocalDirectory(
                            subdirectory.getAbsolutePath(), rpath, 
                                subdirectories, delete, update, monitor);
                        
                        operation.addDirectoryOperation(op, subdirectory);
                    }
                }
            }
        }
 
        if(delete) {
            List list;
            File f;
            try {
                list= ls(rpath);
                
                for (Iterator i = list.iterator(); i.hasNext(); ) {
                    SftpFile rfile = (SftpFile)i.next();
                    f = new File(localDirectory, rfile.getFilename());
                    
                    // Remote entries not recorded during the upload pass are reported as deleted.
                    // They are removed only when update is true, and directories are removed
                    // recursively with force.
                    if(!operation.containsFile(rfile) && 
                            !rfile.getFilename().equals(".") && 
                            !rfile.getFilename().equals("..")) {
                        operation.addDeletedFile(rfile);
                        
                        if(update) {
                            if (rfile.isDirectory()) {
                                recordDeletedRemoteTree(rfile, operation);
                                
                                if(update)
                                    rm(rfile.getAbsolutePath(), true, true);
                            }
                            else  {
                                if(rfile.isFile())
                                    rm(rfile.getAbsolutePath());
                            }
                        }
                    }
                }
            } catch (FTPException e) {}
        }
        return operation;
    }
    
    public void addEventListener(ChannelEventListener listener){
        sftpChannel.addEventListener(listener);
    }
    
    /**
     * Only records the remote tree under rdir as deleted. It removes nothing, and it skips "." and
     * "..".
     */
    private void recordDeletedRemoteTree(SftpFile rdir, DirectoryOperation operation) 
            throws IOException, FTPException {
        List files = ls(rdir.getAbsolutePath());
        operation.addDeletedFile(rdir);
        
        for (Iterator i = files.iterator(); i.hasNext(); ) {
            SftpFile rfile = (SftpFile)i.next();
            
            if(rfile.isDirectory() && 
                    !rfile.getFilename().equals(".") && 
                    !rfile.getFilename().equals("..")) {
                recordDeletedRemoteTree(rfile, operation);
            }
            else if(rfile.isFile())
                operation.addDeletedFile(rfile);
        }
    }
    
    /**
     * Local counterpart of recordDeletedRemoteTree. listFiles can return null, for example when
     * the path cannot be read.
     */
    private void recordDeletedLocalTree(File dir, DirectoryOperation operation) 
            throws IOException {
        File[] files = dir.listFiles();
        operation.addDeletedFile(dir);
        
        if(files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
            
                if(file.isDirectory() && 
                        !file.getName().equals(".") && 
                        !file.getName().equals("..")) {
                    recordDeletedLocalTree(file, operation);
                }
                else if(file.isFile())
                    operation.addDeletedFile(file);
            }
        }
    }
    
    /**
     * Copy the contents of a remote directory to a local directory.
     * 
     * @param remoteDir String the remote directory name
     * @param localDir String the local directory name
     * @param subdirectories boolean - copy all subdirectories
     * @param delete boolean - delete all directories and files
     * not found in the remote
     * @param update boolean - perform the synchronisation, otherwise just
     * report differences
     * @param monitor FileTransferProgress - progress monitor
     * @return DirectoryOperation
     * @throws IOException IO error
     * @throws FTPException sftp or local file system error
     */
    public DirectoryOperation copyRemoteDirectory(String remoteDir, 
        String localDir, boolean subdirectories, 
        boolean delete, boolean update, FileTransferProgress monitor) throws IOException, FTPException
        {
   
         DirectoryOperation operation = new DirectoryOperation();
        
        String rd = pwd();
        String ld = lpwd();
        
        // Changes into the remote directory so that the relative names from ls() and get() resolve
        // there. cd(rd) at the end restores the caller's remote directory, but only if no
        // exception occurs first.
        cd(remoteDir);
                
        String localName = remoteDir;
        
        // The local directory takes the last component of remoteDir, so "pub/docs" is copied into
        // localDir/docs.
        int separator = localName.lastIndexOf('/');
        
        if(separator != -1)
            localName = localName.substring(separator+1);
        
        File localDirectory = new File(localDir, localName);
        
        if(!localDirectory.isAbsolute())
            localDirectory = new File(new File(lpwd(), localDir), localName);
        
        if(!localDirectory.exists() && update)
            localDirectory.mkdir();
        
        List list = ls();
        
        for (Iterator it = list.iterator(); it.hasNext();) {
            SftpFile file = (SftpFile) it.next();
            
            if(file.isDirectory() && 
                    !file.getFilename().equals(".") &&
                    !file.getFilename().equals("..")) {
                if(subdirectories) {
                    // Remote listing names are used as local path components. A name that is
                    // empty, ".", "..", or contains a separator would point outside
                    // localDirectory, so it is refused with an IOException.
                    checkLocalName(file.getFilename());
                    File subdirectory = new File(localDirectory, file.getFilename());

                    DirectoryOperation op = 
                        copyRemoteDirectory(file.getFilename(), 
                            localDirectory.getAbsolutePath(), subdirectories, 
                            delete, update, monitor);
                    operation.addDirectoryOperation(op, subdirectory);
                }
            }
            else if(file.isFile()) {
                // check if local file exists
                checkLocalName(file.getFilename());
                File localFile = new File(localDirectory, file.getFilename());
                
                // Unchanged means equal size and equal modification time in whole seconds. With
                // update, entries record the local File; otherwise they record the remote
                // SftpFile.
                if(localFile.exists() && 
                        (localFile.length() == file.getAttributes().getSize().longValue()) && 
                        ((localFile.lastModified()/1000) == file.getAttributes().getModifiedTime().longValue())) {
                    if(update)
                        operation.addUnchangedFile(localFile);
                    else
                        operation.addUnchangedFile(file);
                }
                else {
                    if(localFile.exists())
                        if(update)
                            operation.addUpdatedFile(localFile);
                        else
                            operation.addUpdatedFile(file);
                    else
                        if(update)
                                operation.addNewFile(localFile);
                            else
                                operation.addNewFile(file);
                    
                    // The downloaded file's local time is set to the remote modification time
                    // (seconds × 1000), so a later comparison finds it unchanged.
                    if(update)
                        localFile.setLastModified(get(file.getFilename(), 
                             localFile.getAbsolutePath(), monitor, false
                                ).getModifiedTime().longValue()*1000);
                }
            }
        }
        
        // Local entries not seen in the remote listing are recorded as deleted. They are removed
        // from disk only when update is true.
        if(delete) {
            File[] files = localDirectory.listFiles();

            if(files != null) {
                for(int i = 0; i < files.length; i++) {
                    if(operation.containsFile(files[i]))
                        continue;
                    else {
                        operation.addDeletedFile(files[i]);
                    
                        if(files[i].isDirectory() &&
                                !files[i].getName().equals(".") && 
                                !files[i].getName().equals("..")) {
                            recordDeletedLocalTree(files[i], operation);
                            
                            if(update)
                                IOUtil.recurseDeleteDirectory(files[i]);
                        }
                        else
                            if(update)
                                files[i].delete();
                    }
                }
            }
        }
        
        cd(rd);
        
        return operation;
    }
    
    /**
     * Rejects names that could not safely serve as a single local file name.
     */
    private static void checkLocalName(String name) throws IOException {
        if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")
                || name.indexOf('/') != -1 || name.indexOf(File.separatorChar) != -1) {
            throw new IOException("Invalid file name in remote listing: " + name);
        }
    }
    
    public int getBlockSize() {
        return blockSize;
    }
    
    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }
}
