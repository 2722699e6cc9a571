/*
 * Opens an upload stream on the worker's connection and hands it to the caller through the result,
 * then keeps the worker and connection blocked until the stream reports completion. The task is
 * the stream's progress monitor, so transferComplete, called from whichever thread drives the
 * stream, sets the flag and wakes the waiting worker; only then does runOperation mark success and
 * complete the result.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPOutputStream;
import com.enterprisedt.net.ftp.FileTransferOutputStream;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.TransferDirection;
import com.enterprisedt.net.ftp.WriteMode;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.UploadStreamResult;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;
import com.enterprisedt.net.ftp.ssh.SSHFTPOutputStream;

/**
 * Uploads what the caller writes to a stream. The task opens the stream, hands it to the result
 * and keeps its connection until the caller has closed the stream.
 */
public class UploadStreamTask extends SingleTransferTask {

    private UploadStreamResult streamResult;

    private AsyncCallback.UploadStream callback;

    /** Signals the end of the transfer */
    private Object lock = new Object();

    /**
     * Guarded by lock; the flag lets the wait end even when completion arrives before the worker
     * starts waiting, or after a spurious wakeup.
     */
    private boolean transferDone = false;

    public UploadStreamTask(FTPTaskProcessor taskProcessor, UploadStreamResult result,
            AsyncCallback.UploadStream callback) {
        super(taskProcessor, result, TaskType.UPLOAD_STREAM);
        this.streamResult = result;
        this.callback = callback;
    }

    public void run(FTPConnection conn) {
        runOperation(conn, client -> {
                    try {
                        setupProgressMonitoring(result.getNotifyInterval());
                        boolean append = streamResult.getWriteMode().equals(WriteMode.APPEND);
                        String remoteFile = conn.convertPath(result.getRemoteFileName());
                        FileTransferOutputStream out;
                        // The stream type follows the context's protocol, and the client is cast
                        // to match.
                        if (getContext().getProtocol().equals(Protocol.SFTP)) {
                            SSHFTPOutputStream sout = new SSHFTPOutputStream((SSHFTPClient)client, remoteFile, append);
                            sout.setMonitor(this, client.getMonitorInterval());
                            out = sout;
                        }
                        else {
                            FTPOutputStream fout = new FTPOutputStream((FTPClient)client, remoteFile, append);
                            fout.setMonitor(this, client.getMonitorInterval());
                            out = fout;
                        }
                        streamResult.setOutputStream(out);
                    }
                    catch (Throwable t) {
                        // The caller waiting for the stream is told of the failure, and rethrowing
                        // lets runOperation record it and complete the result.
                        streamResult.setOutputStreamFailure(t);
                        throw t;
                    }
                    // Not reached if opening failed, since the throw above leaves the lambda
                    // first.
                    synchronized (lock) {
                        while (!transferDone)
                            lock.wait();
                    }
                },
                callback == null ? null : () -> callback.onUploadStream(streamResult), () -> streamResult.endAsync());
    }

    /**
     * The listener is told inside the lock, before the worker is released.
     */
    public void transferComplete(TransferDirection direction, String remoteFile) {
        synchronized (lock) {
            super.transferComplete(direction, remoteFile);
            transferDone = true;
            lock.notifyAll();
        }
    }
}
