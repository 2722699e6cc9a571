package com.enterprisedt.net.ftp;

import java.io.InputStream;

/**
 * Base of the streams that read a remote file.
 */
public abstract class FileTransferInputStream extends InputStream {

    protected String remoteFile;

    protected boolean closed = false;
}
