package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.ftp.FTPProgressMonitorEx;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.FileTransferOutputStream;
import com.enterprisedt.net.ftp.TransferDirection;
import com.enterprisedt.net.j2ssh.SftpClient;
import com.enterprisedt.util.debug.Logger;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * <p>
 * An OutputStream returned by a call to <code>put</code>. Allows
 * data to be uploaded using streams.
 * </p>
 */
public class SSHFTPOutputStream extends FileTransferOutputStream
{
    /**
     * Log stream
     */
    private static Logger log
            = Logger.getLogger("SFTPOutputStream");

    /** buffer size used on h/w destination */
    private static final int BUFFER_SIZE = 16384;

    /** end of line sequence  */
    private final byte[] remoteEol;

    /** monitor interval */
    private long monitorInterval;

    private SSHFTPClient client;
    private SftpClient sftpClient;
    private BufferedOutputStream bufferedOut;
    /**
     * Counts bytes after line-ending conversion, that is, what is handed to the remote file.
     */
    private long bytesWritten = 0;
    private boolean asciiMode = false;
    private long unreportedBytes = 0;
    private FTPProgressMonitor progressMonitor;
    private FTPProgressMonitorEx progressMonitorEx;
    /**
     * Holds the part of FTP_LINE_SEPARATOR matched so far, and eolPos is its length. Both survive
     * between write calls, so a separator split across two calls is still converted.
     */
    private byte[] eolBuffer = new byte[SftpClient.FTP_LINE_SEPARATOR.length];
    private int eolPos = 0;

   /**
    * Creates an <code>OutputStream</code>, saving the
    * argument for later use.
    */
    public SSHFTPOutputStream (SSHFTPClient client, String remoteFile)
        throws IOException, FTPException
    {
        this (client, remoteFile, false);
    }

   /**
    * Creates an <code>OutputStream</code>, saving the arguments for later use.
    *
    * The append flag indicates whether the target file on the
    * remote host should be completely overwritten or appended to from the
    * end should it already exist.
    */
    public SSHFTPOutputStream (SSHFTPClient client, String remoteFile, boolean append)
        throws IOException, FTPException
    {
        this.client = client;
        this.remoteFile = remoteFile;
        sftpClient = client.getSftpClient();
        asciiMode = client.getType().equals(FTPTransferType.ASCII);
        remoteEol = client.getDetectedRemoteEOL().getBytes();
        // Writes go through a 16384-byte buffer, so small writes reach the remote file only when
        // it fills or on close.
        bufferedOut = new BufferedOutputStream(
                sftpClient.getOutputStream(remoteFile, append), BUFFER_SIZE);
        // The interval comes from the client here. progressMonitorEx stays null until setMonitor
        // is called, so transferComplete is only sent after that call.
        monitorInterval = client.getMonitorInterval();
        progressMonitor = client.getProgressMonitor();

        log.debug("Mode=" + (asciiMode ? "ASCII" : "Binary"));
    }

    /**
     * Get the name of the remote file being written
     *
     * @return the name of the remote file
     */
    public String getRemoteFile()
    {
        return remoteFile;
    }

    /**
     * Set the monitor to use when reporting byte transfer progress.
     *
     * @param monitor The monitor which will be notified of progress.
     * Will be null if no monitor is currently active.
     * @param interval The maximum interval between progress reports in
     * bytes. This may be much larger in practice depending on the type
     * of monitor and the transfer type. Set to Long.MAX_VALUE if no
     * intermediate progress is required, only the final total once the
     * transfer has completed.
     */
    public void setMonitor(FTPProgressMonitorEx monitor, long interval)
    {
        this.progressMonitor = monitor;
        this.progressMonitorEx = monitor;
        this.monitorInterval = interval;
    }

    /**
     * Writes the specified byte to this SFTP output stream.
     * The general contract for <code>write</code> is that
     * one byte is written to the output stream. The byte to
     * be written is the eight low-order bits of the argument
     * <code>b</code>. The 24 high-order bits of <code>b</code>
     * are ignored.
     * <p>
     *
     * @param      b   the <code>byte</code>.
     * @throws     IOException  if an I/O error occurs.
     */
    public void write(int b)
        throws IOException
    {

        // make into an array
        byte[] buf = new byte[1];
        // This goes through the array version so that ASCII conversion and its matching state also
        // apply to single-byte writes.
        buf[0] = (byte)b;

        // send on
        write(buf, 0, 1);
    }

    /**
     * Writes len bytes from the specified byte array starting at offset
     * off to this output stream. The general contract for write(b, off, len)
     * is that some of the bytes in the array b are written to the
     * output stream in order; element b[off] is the first byte written and
     * b[off+len-1] is the last byte written by this operation.
     *
     * @param      b     the data.
     * @param      off   the start offset in the data.
     * @param      len   the number of bytes to write.
     */
    public void write (byte[] b, int off, int len)
        throws IOException
    {
        if(asciiMode) {
            for(int i=off; i < off+len; i++)
            {
                // deal with LF case
                if((b[i] == (byte)'\n') && eolPos == 0) {
                    bufferedOut.write(remoteEol);
                    bytesWritten += remoteEol.length;
                    unreportedBytes += remoteEol.length;
                    continue;
                }

                // add bytes to ascii buffer until EOL is found
                if(b[i] == SftpClient.FTP_LINE_SEPARATOR[eolPos]) {
                    eolBuffer[eolPos] = b[i];
                    eolPos++;
                    // The whole separator was seen and is replaced by remoteEol, whose length may
                    // differ. With a two-byte separator and a one-byte remote EOL, 2 bytes in add
                    // 1 to bytesWritten.
                    if(eolPos == SftpClient.FTP_LINE_SEPARATOR.length) {
                        bufferedOut.write(remoteEol);
                        bytesWritten += remoteEol.length;
                        unreportedBytes += remoteEol.length;
                        eolPos = 0;
                    }
                    continue;
                }

                // a partial EOL match counts as a line end
                if(eolPos > 0) {
                    bufferedOut.write(remoteEol);
                    bytesWritten += remoteEol.length;
                    unreportedBytes += remoteEol.length;
                }

                bufferedOut.write(b[i]);
                bytesWritten++;
                unreportedBytes++;
                eolPos = 0;
            }
        } else {
            // Binary data is passed on unchanged and counted exactly as given.
            bufferedOut.write(b, off, len);
            bytesWritten += len;
            unreportedBytes += len;
        }

        // call monitor if required
        if(progressMonitor != null && unreportedBytes > monitorInterval) {
            progressMonitor.bytesTransferred(bytesWritten);
            // this is the number of bytes unReported, not total
            unreportedBytes = 0;
        }
    }

    /**
     * Closes this output stream and releases any system resources
     * associated with this stream.
     * <p>
     * The general contract of <code>close</code>
     * is that it closes the output stream. A closed stream cannot perform
     * output operations and cannot be reopened.
     * <p>
     *
     * @exception  IOException  if an I/O error occurs.
     */
    public void close() throws IOException
    {
        if(closed) return;
        // This is set before flushing, so a close that throws is not retried.
        closed = true;

        // write out any partially matched line separator left at the end
        if(asciiMode && eolPos > 0) {
            // Leftover matched bytes are written raw, because the separator was never completed.
            bufferedOut.write(eolBuffer, 0, eolPos);
            bytesWritten += eolPos;
            unreportedBytes += eolPos;
        }

        // The buffer is flushed before the final report so that bytesWritten matches what was
        // handed to the remote stream.
        bufferedOut.flush();
        bufferedOut.close();
         // cancel resume
        try {
            // A failure here is ignored so that the final report and transferComplete still
            // happen.
            client.cancelResume();
        }
        catch(FTPException ex) {}

        // send final update to output progress monitor
        if(progressMonitor != null) {
            progressMonitor.bytesTransferred(bytesWritten);
        }
        log.debug("Transferred " + bytesWritten + " bytes from remote host");
            
        if(progressMonitorEx != null) {
            progressMonitorEx.transferComplete(TransferDirection.UPLOAD, remoteFile);
        }
    }
}
