package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Extends AbstractSFTPInputStream to support ASCII transfers. SSH transfers 
 * are always binary, but the remote EOL setting for the connection
 * (detected or specified by the caller), is used to replace new lines.
 *
 */
class SFTPASCIIInputStream extends AbstractSFTPInputStream {
	/**
	 * Line seperator used on the local platform
	 */
	private final static byte[] LINE_SEPARATOR = 
		System.getProperty("line.separator").getBytes();
	
	/**
	 * The line ending to expect on remote platform
	 */
	private final byte[] remoteEol;
	
	/**
	 * Buffer used to hold a "line"
	 */
	private ByteArrayOutputStream lineBuffer;
	
	/**
	 * Chunk of data as read from stream
	 */
	private byte[] chunk;
	
	/**
	 * Position within the chunk being read from stream
	 */
	private int chunkPos = 0;
	
	/**
	 * Available data in chunk being read from stream
	 */
	private int chunkLen = 0;
	
	/**
	 * Buffer read of data read before removing line ending
	 */
	private byte[] readBuffer;
	
	/**
	 * Count of chars that *may* be part of a line ending
	 */
	private int pendingCount = 0;

	/**
	 * Bytes that *may* be part of a line ending
	 */
	private byte[] pendingBytes;		
	
	/**
	 * Construct a new SSHFTPASCIIInputStream
	 * @param client channel for easy access to client properties
	 * @param path 
	 * @throws IOException
	 * @throws FTPException
	 */
    public SFTPASCIIInputStream(SSHFTPClient client, String path)
            throws IOException, FTPException {
    	this(client, path, 0);
    }
        
    /**
     * Construct a new SSHFTPASCIIInputStream
     * @param client channel for easy access to client properties
     * @param path
     * @param offset for resuming an ASCII transfer, offset *MUST* be 0
     * @throws IOException
     * @throws FTPException
     */
    public SFTPASCIIInputStream(SSHFTPClient client, String path, long offset)
            throws IOException, FTPException {
        super(client, path);
        // The remote line ending is fixed for the life of the stream; each occurrence is replaced
        // by the local separator.
        this.remoteEol = client.getDetectedRemoteEOL().getBytes();
                
        // create buffer to cater for changes in EOL length eg. \r -> \r\n 
        this.pendingBytes = new byte[this.remoteEol.length];
        
        // initialise buffers
        this.readBuffer = new byte[client.getTransferBufferSize()];
        this.lineBuffer = new ByteArrayOutputStream(client.getTransferBufferSize());

        // Buffers are already allocated before this check, but any positive offset still fails the
        // constructor.
        if (offset > 0L) {
            // ascii cannot resume from a given offset
            throw new FTPException("Offset for ASCII transfers must be 0");
        }                    
    }

    /*
     * (non-Javadoc)
     * @see com.enterprisedt.net.ftp.ssh.AbstractSFTPInputStream#start()
     */
    protected void start() throws IOException {
    	super.start();
    	
    	// this will return null if EOF, or a transfer is cancelled
    	this.chunk = readChunk();    	
    }    
    
    /**
     * Read the next chunk of data, translating the line ending as required.
     * 
     * @return byte[]
     * @throws IOException
     */
    private byte[] readChunk() throws IOException {
		
    	this.chunkPos = 0;
    	
		// check for transfer cancellation
		if (this.client.isTransferCancelled()) {
			// A cancelled transfer reads as end of stream; pending partial line ending bytes are
			// not flushed in that case.
			return null;			
		}
    	
		// clear existing chunk
    	this.lineBuffer.reset();
    	
    	int bytesRead = this.in.read(this.readBuffer, 0, this.readBuffer.length);
    	// Bytes held as a possible line ending that never completed are emitted unchanged at end
    	// of stream, e.g. a trailing lone \r when the remote ending is \r\n.
    	if (bytesRead < 0) {
    		
    		// any pending bytes were not part of a line ending
    		// write out to field 
			if (this.pendingCount > 0) {
				this.lineBuffer.write(this.pendingBytes, 0, pendingCount);
				
				// adjust the pointer
				this.pos += pendingCount;	
				
				// adjust monitoring information
				this.monitorCount += pendingCount;				
				
				this.pendingCount = 0;
				byte[] returnBytes = this.lineBuffer.toByteArray();
				this.chunkLen = returnBytes.length;
				return returnBytes;							
			} else {
				return null;
			}		
    	}
    	
    	try {
	    	for (int i = 0; i < bytesRead; i++) {    	
	    		// pendingCount indexes the next expected byte of the remote ending, so a partial
	    		// match may span two reads and is carried over in pendingBytes.
	    		if (this.readBuffer[i] == this.remoteEol[this.pendingCount]) {
	    			
	    			// we have found a line ending char
	    			this.pendingBytes[this.pendingCount] = this.readBuffer[i];
	    			this.pendingCount++;
	    			
	    			// if we have matched a full remote eol, replace with local 
	    			if (this.pendingCount == this.remoteEol.length) {
						// pos and monitorCount count translated output bytes, not remote bytes, so
						// they can differ from the remote file size.
						this.lineBuffer.write(LINE_SEPARATOR);
	    				// adjust the pointer
	    				this.pos += LINE_SEPARATOR.length;	    			
	    				// adjust monitoring information
	    				this.monitorCount += LINE_SEPARATOR.length;					
						this.pendingCount = 0;
	    			}	    			
	    		} else {
					
					// need to write out pending bytes as-is 
					if (this.pendingCount > 0) {
						// On a mismatch the held bytes are flushed as-is and the current byte is
						// written plainly, even if it could start a new line ending.
						this.lineBuffer.write(this.pendingBytes, 0, pendingCount);

	    				// adjust the pointer
	    				this.pos += pendingCount;	    						
	    				
	    				// adjust monitoring information
	    				this.monitorCount += pendingCount;			    								
					}    				

					// need to write out current byte
					this.lineBuffer.write(this.readBuffer[i]);
    				// adjust the pointer
    				this.pos++;							
				    				    				
    				// adjust monitoring information
    				this.monitorCount++;							
							    				    			
					// clear pending bytes
					this.pendingCount = 0;		    			
	    		}    			
	    	}
	    	// A read whose bytes are all held as pending returns an empty chunk, which read() then
	    	// replenishes on the next call.
	    	byte[] returnBytes = this.lineBuffer.toByteArray();
	    	this.chunkLen = returnBytes.length;
	    	return returnBytes;
    	} finally {
    		// keep monitor callback active
    		this.checkMonitor();
    	}
	}
    
    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
    	
    	// note that we don't attempt to skip at any point
    	
    	if (!this.started) {
    		this.start();
    	}
    	
    	// this will be true for zero-bye files
    	if (this.chunk == null) {
    		// chunk is null after start for an empty file, a cancelled transfer or an earlier end
    		// of stream.
    		return -1;
    	}
    	    	    	
    	// this condition means we need to replenish chunk
    	if (this.chunkPos == this.chunkLen) {
    		this.chunk = this.readChunk();
    		
        	// if replenished chunk is null, then stream has been closed 
        	if (this.chunk == null) {
        		return -1;
        	}    		    		
    	}
    	
    	// an empty replenished chunk must be replenished again
    	if (this.chunkPos == this.chunkLen) {
    		return this.read();
    	}
    	
    	// Masking keeps bytes above 127 from coming back negative and being taken as end of
    	// stream.
    	return 0xFF & this.chunk[this.chunkPos++];
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int offset, int length)
            throws IOException {

    	if (!this.started) {
    		this.start();
    	}
    	    	
    	// this will be true for zero-bye files
    	if (this.chunk == null) {
    		return -1;
    	}    	
    	
    	// A zero length request returns -1 here rather than 0.
    	if (length == 0) {
    		return -1;
    	}
    	
    	// this condition means we need to replenish chunk
    	if (this.chunkPos == this.chunkLen) {
    		this.chunk = this.readChunk();
    		
        	// if replenished chunk is null, then stream has been closed 
        	if (this.chunk == null) {
        		return -1;
        	}    		    		
    	}
    	
    	// we have a byte[] loaded and ready    	
    	int bytesTodo = length;    	
    	int toCopy = 0;
    	// Whole chunks are copied until the rest of the request fits in the current chunk; an
    	// empty replenished chunk just loops again.
    	while ((toCopy = this.chunkLen - this.chunkPos) < bytesTodo) {
    		
    		// copy available data
			System.arraycopy(this.chunk, this.chunkPos, b, offset, toCopy);
			
			// reduce amount of bytes that still have to be read
			bytesTodo -= toCopy;
			
			// adjust offset
			offset += toCopy;

			// replenish the chunk
			this.chunk = this.readChunk();
			
			// no more data and we still have not read length bytes
			if (this.chunk == null) {
				// Returns the bytes copied so far once the stream ends mid-request.
				return length - bytesTodo;
			}
    	}
    		
		// copy available data
		System.arraycopy(this.chunk, this.chunkPos, b, offset, bytesTodo);
		
		// bump the chunk pointer
		this.chunkPos += bytesTodo;
    	
    	// Reaching here means exactly length bytes were copied.
    	return length;
    }          
}
