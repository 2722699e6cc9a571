package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.ftp.FTPProgressMonitorEx;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.FileTransferInputStream;
import com.enterprisedt.net.ftp.TransferDirection;
import com.enterprisedt.net.j2ssh.SftpClient;
import com.enterprisedt.net.j2ssh.sftp.SftpFileInputStream;
import com.enterprisedt.util.debug.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An InputStream returned by a call to <code>get</code>. Allows
 * data to be downloaded using streams.
 */
public class SSHFTPInputStream extends FileTransferInputStream
{
    /**
     * Log stream
     */
    private static Logger log 
            = Logger.getLogger("SSHFTPInputStream");

    /** buffer size */
    private static final int BUFFER_SIZE = 16384;

    /** used for ascii mode */
    private static final byte[] LINE_SEPARATOR
            = System.getProperty("line.separator").getBytes();

    /** end of line sequence  */
    private final byte[] remoteEol;            

    /** monitor interval */
    private long monitorInterval;

    /**
     * The calling client, which supplies the transfer type, line ending, progress monitor and
     * cancellation flag.
     */
    private SSHFTPClient client;
    private SftpClient sftpClient;
    private SftpFileInputStream sftpInputStream;
    private ByteArrayOutputStream asciiBuffer;
    private boolean asciiMode = false;
    /**
     * Bytes counted since the last progress report. It is reset to 0 whenever the monitor is told,
     * so reports come about every monitorInterval bytes.
     */
    private long unreportedBytes = 0;
    /**
     * The converted ASCII block being handed out. Bytes from chunkPos up to chunkLength are still
     * unread. It is null once end of file or cancellation has been seen.
     */
    private byte[] asciiChunk;
    private int chunkPos = 0;
    private int chunkLength = 0;
    private byte[] readBuffer;
    private FTPProgressMonitor progressMonitor;
    private FTPProgressMonitorEx progressMonitorEx;
    private boolean started = false;
    /**
     * Counts bytes as handed to the caller. In ASCII mode this is after line-ending conversion, so
     * it can differ from the remote file size.
     */
    private long transferredBytes = 0;
    /**
     * Number of leading bytes of remoteEol matched so far. It survives between blocks, so a line
     * ending split across two reads is still converted.
     */
    private int eolPos = 0;
    private byte[] eolBuffer;

   /**
    * Creates an <code>InputStream</code>, saving the
    * arguments for later use.
    */
    public SSHFTPInputStream (SSHFTPClient client, String remoteFile)
        throws IOException, FTPException
    {
        this.client = client;
        this.remoteFile = remoteFile;
        sftpClient = client.getSftpClient();
        asciiMode = client.getType().equals(FTPTransferType.ASCII);
        // This sizes eolBuffer, which holds at most one partial remote line ending.
        remoteEol = client.getDetectedRemoteEOL().getBytes();
        eolBuffer = new byte[remoteEol.length];
        progressMonitor = client.getProgressMonitor();
        readBuffer = new byte[BUFFER_SIZE];
        // The remote file is opened here, but transferStarted is only sent on the first read.
        sftpInputStream = sftpClient.getInputStream(remoteFile);
        if(asciiMode) {
            asciiBuffer = new ByteArrayOutputStream(4096);
        }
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
        // Both fields refer to the same object, so the plain and the extended notifications go to
        // one monitor.
        this.progressMonitor = monitor;
        this.progressMonitorEx = monitor;
        this.monitorInterval = interval;
    }

    /**
     * Notify the monitor we are starting a download and prime the
     * buffer in ASCII mode.
     *
     * @throws IOException if an IO error occurs
     */
    private void beginTransfer() throws IOException
    {
        if (progressMonitorEx != null) {
            progressMonitorEx.transferStarted(TransferDirection.DOWNLOAD,
                    remoteFile);
        }

        // prime buffer if ASCII mode
        if (asciiMode) {
            // A null result means an empty file or a cancelled transfer, and read then returns -1
            // at once.
            asciiChunk = fillBuffer();
        }
        // This is set last, so if priming throws, the next read runs beginTransfer again,
        // including another transferStarted.
        started = true;
    }

    /**
     * Reads the next block from the remote file, converting remote line
     * endings to local ones.
     *
     * @return the converted chunk, or null at end of file or if the
     *         transfer was cancelled
     * @throws IOException if an IO error occurs
     */
    private byte[] fillBuffer() throws IOException
    {
        int n;
        // Each new block is read from its start. chunkLength is only updated when a block is
        // returned.
        chunkPos = 0;
        // Callers treat cancellation the same as end of file.
        if(client.isTransferCancelled()) return null;

        // read buffer
        asciiBuffer.reset();
        // This reads up to BUFFER_SIZE raw bytes per call. The converted block can be longer or
        // shorter, depending on the lengths of the two separators.
        n = sftpInputStream.read(readBuffer, 0, readBuffer.length);
        if(n < 0) {
            // Bytes held as a partial line-ending match when the file ends are passed on
            // unconverted.
            if(eolPos > 0) {                                
                asciiBuffer.write(eolBuffer, 0, eolPos);
                transferredBytes += eolPos;
                unreportedBytes += eolPos;
                eolPos = 0;
                byte[] chunk = asciiBuffer.toByteArray();
                chunkLength = chunk.length;
                return chunk;
            }
            return null;
        }
            
        try {            
            for(int i=0; i < n; i++) {
                // add bytes to ascii buffer until EOL is found
                if(readBuffer[i] == remoteEol[eolPos]) {
                    eolBuffer[eolPos] = readBuffer[i];
                    eolPos++;
                    // Example: with remote EOL "\r\n" and local "\n", the input 'a','\r','\n','b'
                    // gives 'a','\n','b', and transferredBytes grows by 3, not 4.
                    if(eolPos == remoteEol.length) {
                        asciiBuffer.write(LINE_SEPARATOR);
                        transferredBytes += LINE_SEPARATOR.length;
                        unreportedBytes += LINE_SEPARATOR.length;
                        eolPos = 0;
                    }
                    continue;
                }
                
                // byte breaks a partial EOL match, so flush the matched bytes
                if(eolPos > 0) {
                    // Example: with remote EOL "\r\n", the input 'a','\r','b' passes through
                    // unchanged, because '\r' is flushed when 'b' fails to match.
                    asciiBuffer.write(eolBuffer, 0, eolPos);
                    transferredBytes += eolPos;
                    unreportedBytes += eolPos;
                }

                asciiBuffer.write(readBuffer[i]);
                transferredBytes++;
                unreportedBytes++;
                eolPos = 0;
            }
            
            byte[] chunk = asciiBuffer.toByteArray();
            chunkLength = chunk.length;
            return chunk;
        }
        finally {
            // This runs on every exit, including an exception, so bytes already counted are still
            // reported.
            if(progressMonitor != null && unreportedBytes > monitorInterval) {
                progressMonitor.bytesTransferred(transferredBytes);
                unreportedBytes = 0;
            }
        }
    }

    /**
     * Reads the next byte of data from the input stream. The value byte is returned as an <code>int</code> in the range
     * <code>0</code> to <code>255</code>. If no byte is available because the end of the stream has been reached, the
     * value <code>-1</code> is returned. This method blocks until input data is available, the end of the stream is
     * detected, or an exception is thrown.
     * 
     * @return the next byte of data, or <code>-1</code> if the end of the stream is reached.
     * @exception IOException if an I/O error occurs.
     * @see java.io.FilterInputStream#in
     */
    public int read() throws IOException
    {
        // send notification to monitors
        if(!started) beginTransfer();            

        // refill buffer if ASCII mode
        if(asciiMode) {
            // Once a null chunk has been seen, every further read returns -1.
            if(asciiChunk == null) return -1; // EOF
            if (chunkPos == chunkLength) 
            {
                asciiChunk = fillBuffer();
                if(asciiChunk == null) return -1; // EOF                    
                // a chunk that is all held line-ending bytes is empty: read on
                if (chunkPos == chunkLength) return read();
            }

            // Masking keeps bytes 0x80-0xFF positive. For example, (byte)0xFF gives 255 rather
            // than -1, which callers would take as end of stream.
            return 0xFF & asciiChunk[chunkPos++];
        }

        int b = sftpInputStream.read();
        // Only real bytes are counted. The -1 at end of stream is passed through.
        if(b >= 0) {
            transferredBytes++;
            unreportedBytes++;
            // users may be monitoring this data
            if(progressMonitor != null && unreportedBytes > monitorInterval) {
                progressMonitor.bytesTransferred(transferredBytes);
                unreportedBytes = 0;
            }
        }
        return b;
    }

    /**
     * Reads data from the input stream. This method blocks until input data is available, end of file is detected, or
     * an exception is thrown.
     * 
     * <p>
     * If <code>b</code> is <code>null</code>, a <code>NullPointerException</code> is thrown. If the length of
     * <code>b</code> is zero, then no bytes are read and <code>0</code> is returned; otherwise, there is an attempt
     * to read at least one byte. If no byte is available because the stream is at end of file, the value
     * <code>-1</code> is returned; otherwise, at least one byte is read and stored into <code>b</code>.
     * 
     * <p>
     * The first byte read is stored into element <code>b[0]</code>, the next one into <code>b[1]</code>, and so on.
     * The number of bytes read is, at most, equal to the length of <code>b</code>. Let <i>k</i> be the number of
     * bytes actually read; these bytes will be stored in elements <code>b[0]</code> through <code>b[</code><i>k</i><code>-1]</code>,
     * leaving elements <code>b[</code><i>k</i><code>]</code> through <code>b[b.length-1]</code> unaffected.
     * 
     * <p>
     * If the first byte cannot be read for any reason other than end of file, then an <code>IOException</code> is
     * thrown. In particular, an <code>IOException</code> is thrown if the input stream has been closed.
     * 
     * <p>
     * The <code>read(b)</code> method for class <code>InputStream</code> has the same effect as:
     * <blockquote>
     * 
     * <pre><code>read(b, 0, b.length)</code></pre>
     * 
     * </blockquote>
     * 
     * @param b the buffer into which the data is read.
     * @return the total number of bytes read into the buffer, or <code>-1</code> is there is no more data because
     *          the end of the stream has been reached.
     * @exception IOException if the first byte cannot be read for any reason other than the end of the file, if the
     *          input stream has been closed, or if some other I/O error occurs.
     * @exception NullPointerException if <code>b</code> is <code>null</code>.
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        // send notification to monitors
        if(!started) beginTransfer();
        
        // refill buffer if ASCII mode
        if(asciiMode) {
            if(asciiChunk == null) return -1; // EOF
            // This is checked before refilling, so a zero-length read returns 0 without reading
            // the remote file.
            if(len == 0) return 0;
            if (chunkPos == chunkLength) 
            {
                asciiChunk = fillBuffer();
                if(asciiChunk == null) return -1; // EOF                    
            }

            int pos = 0;
            int inBuffer;
            int leftToGet = len;
            // Whole blocks are copied while the current one holds fewer bytes than are still
            // wanted. Example: len 100 with 30 left in the block copies 30, refills, then takes 70
            // from the new block.
            while((inBuffer = (chunkLength - chunkPos)) < leftToGet) {
                System.arraycopy(asciiChunk, chunkPos, b, off, inBuffer);
                leftToGet -= inBuffer;
                off += inBuffer;
                asciiChunk = fillBuffer();
                if(asciiChunk == null) {
                    // If end of file comes part-way through, the count copied so far is returned.
                    // The next call returns -1 because asciiChunk is now null.
                    return (len - leftToGet);
                }
            }
            
            // chunkPos is only advanced here. The loop leaves it alone because fillBuffer resets
            // it to 0.
            System.arraycopy(asciiChunk, chunkPos, b, off, leftToGet);
            chunkPos += leftToGet;
            return len;
        }
        
        // get bytes then send notification to monitors
        int n = sftpInputStream.read(b, off, len);
        // n can be -1 at end of stream or 0 for an empty request, and neither is counted.
        if(n > 0) {
            transferredBytes += n;
            unreportedBytes += n;
            if(progressMonitor != null && unreportedBytes > monitorInterval) {
                progressMonitor.bytesTransferred(transferredBytes);
                unreportedBytes = 0;                
            }
        }
        return n;
    }

    /**
     * Skips over and discards <code>n</code> bytes of data from this input stream. The <code>skip</code> method may,
     * for a variety of reasons, end up skipping over some smaller number of bytes, possibly <code>0</code>. The
     * actual number of bytes skipped is returned.
     * 
     * @param n the number of bytes to be skipped.
     * @return the actual number of bytes skipped.
     * @exception IOException if an I/O error occurs.
     */
    public long skip(long n) throws IOException {
        
        // slow version for ASCII
        if(asciiMode) return super.skip(n);
        
        // use underlying method for binary
        return sftpInputStream.skip(n);
    }    
  

    /**
     * Closes this input stream and releases any system resources associated with the stream.
     * 
     * @exception IOException if an I/O error occurs.
     */
    public void close() throws IOException
    {
        if(closed) return;
        // This is set before any step that can throw, so a close that fails part-way is not
        // retried and the notifications below are then not sent.
        closed = true;
            
        // The remote stream is closed before the final report and transferComplete are sent.
        sftpInputStream.close();

        // cancel resume 
        try {
            // An FTPException here is ignored so that the final progress report and
            // transferComplete are still sent.
            client.cancelResume();
        }
        catch(FTPException ex) {}
            
        // send final update to monitor
        if(progressMonitor != null) {
            // send final update to output progress monitor
            progressMonitor.bytesTransferred(transferredBytes);
        }            

        log.debug("Transferred " + transferredBytes + " bytes from remote host");
            
        // notify end of transfer
        if(progressMonitorEx != null) {
            progressMonitorEx.transferComplete(TransferDirection.DOWNLOAD, 
                    remoteFile);
        }
    }
}
