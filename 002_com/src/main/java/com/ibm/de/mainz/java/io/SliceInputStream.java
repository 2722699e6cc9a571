/*
 * Exposes only a window of an underlying stream, starting at a byte offset and ending after a
 * block length. The first read call skips to the offset once. After that, each read is capped so
 * that the shared counter lets no more than the block length through. Mark is not supported.
 */
package com.ibm.de.mainz.java.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SliceInputStream extends FilterInputStream {
	long startIndex;
	long blocksize;
	long read;

	InputStream in;
	boolean skipped;

	public SliceInputStream(InputStream in,long start,long block) {
		super(in);
		this.startIndex = start;
		this.blocksize =block;
	    this.read = 0;
	    this.in=in;
	}

	public int available() throws IOException {
        int avail = in.available();
        int rest = (int)(blocksize-this.read);
        return (rest<avail)? rest : avail;
    }

	public void close() throws IOException {
		in.close();
	}

	/**
	 * Loops because skip may move fewer bytes than asked for. A skip that returns zero or less
	 * means the offset cannot be reached, so an IOException is raised.
	 */
	void skipToStart() throws IOException {
		if(skipped)
			return;
		long done;
		long bytesskipped=0;
		while(bytesskipped<startIndex) {
			done=in.skip(startIndex-bytesskipped);
			if(done<=0)
				throw new IOException("Can not skip to block start");
			bytesskipped+=done;
		}
		if(bytesskipped!=startIndex)
			throw new IOException("Can not skip to block start");
		skipped=true;
	}

	public boolean markSupported() {
        return false;
    }

	public int read() throws IOException {
		int result;
		skipToStart();
		if(read>=blocksize)
			return -1;
		result = in.read();
		if(result!=-1)
			read++;
		return result;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int done;
		int available;
		skipToStart();
		if(read>=blocksize && len>0)
			return -1;
		available = len;
		// Example: with block 100, 90 already read and len 50, only 10 bytes are requested.
		if((blocksize-read)<available)
			available = (int)(blocksize-read);
		done = in.read(b,off,available);
		if(done!=-1)
			this.read+=done;
		return done;
	}

	public int read(byte[] b) throws IOException {
		return read(b,0,b.length);
	}

	public long skip(long n) throws IOException {
		if((blocksize-read)<n)
			n =(blocksize-read);
		long done = in.skip(n);
		if(done!=-1)
			read+=done;
		return done;
	}
}
