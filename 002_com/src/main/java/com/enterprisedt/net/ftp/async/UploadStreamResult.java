package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FileTransferOutputStream;
import com.enterprisedt.net.ftp.WriteMode;
import com.enterprisedt.util.debug.Logger;

/**
 *  Extends TransferFileResult with additional properties pertaining
 *  to streaming uploads.
 *
 */
public class UploadStreamResult extends TransferFileResult 
{

    /**
     *  Logging object
     */
    private static Logger log = Logger.getLogger(UploadStreamResult.class.getSimpleName());
    
    /**
     *  Used to signal that the output stream is ready
     */
    private Object lock = new Object();
    
    /**
     *  Stream for uploading data to server. This gets signalled
     *  when the FTP stream becomes available.
     */
    private FileTransferOutputStream outputStream = null;
    
    /**
     *  Failure cause if output stream cannot be opened
     */
    private Throwable outputStreamFailure = null;
    
    /**
     * Creates an UploadStreamResult object
     * 
     * @param remoteFileName remote filename (full)
     * @param writeMode upload mode
     */
    public UploadStreamResult(String remoteFileName, WriteMode writeMode) 
    {
        // There is no local file for a streamed upload, so the local name is passed as null.
        super(null, remoteFileName, writeMode);
    }

    
    /**
     *  Signal that the output stream is ready for writing the upload into.
     *  
     *  @param outputStream output stream used for writing by caller
     */
    public void setOutputStream(FileTransferOutputStream outputStream) {
        
        // signal that FTP stream is ready
        synchronized(lock) {
            // Setting the stream under the lock and then notifying wakes any thread blocked in
            // getOutputStream.
            this.outputStream = outputStream;
            lock.notifyAll();
        }
    }
    
    /**
     *  Signal that the output stream could not be opened.
     *  
     *  @param t failure cause
     */
    public void setOutputStreamFailure(Throwable t) {
        synchronized(lock) {
            // A failure also wakes waiters so they do not block forever when the stream can never
            // open.
            this.outputStreamFailure = t;
            lock.notifyAll();
        }
    }
    
    /**
     *  Blocking call to retrieve the output stream to write
     *  data into the server.
     * 
     *  @return FTP output stream
     *  @throws Throwable if the output stream could not be opened
     */
    public FileTransferOutputStream getOutputStream() 
        throws Throwable 
    {
        synchronized(lock) {
            try {
                // This waits only once, with no loop. A spurious wakeup can therefore return a
                // null stream, and a stream set before the wait began is returned straight away.
                if (outputStream == null && outputStreamFailure == null) {
                    // wait until the FTP stream is ready
                    log.debug("Waiting until FTP stream ready");
                    lock.wait();
                }
                
                // if a failure has been signalled
                if (outputStreamFailure != null) {
                    // A failure takes priority: if both a stream and a failure were set, the
                    // failure is thrown.
                    throw outputStreamFailure;
                }
                
                // otherwise, all is well - return the output stream
                return outputStream;
            }
            catch (InterruptedException ex) {
                log.error("Interrupted waiting for FTP stream", ex);
                // The interrupt is rethrown to the caller instead of being swallowed.
                throw ex;
            }
        }
    }    
}
