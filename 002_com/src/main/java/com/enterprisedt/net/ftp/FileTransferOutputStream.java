package com.enterprisedt.net.ftp;

import java.io.OutputStream;

/**
 * Base of the streams that write a remote file.
 */
public abstract class FileTransferOutputStream extends OutputStream {

    protected String remoteFile;

    protected boolean closed = false;
}
