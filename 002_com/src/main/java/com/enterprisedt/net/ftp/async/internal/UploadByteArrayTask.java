/*
 * Uploads the result's bytes as a queued single transfer: progress monitoring is set up on the
 * configured client, then the bytes are put to the converted remote path, and runOperation
 * completes the result and calls the callback, if any.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.WriteMode;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.UploadByteArrayResult;

/**
 * Uploads a byte array to a remote file, overwriting or appending.
 */
public class UploadByteArrayTask extends SingleTransferTask {

    private UploadByteArrayResult uploadResult;

    private AsyncCallback.UploadByteArray callback;

    public UploadByteArrayTask(FTPTaskProcessor taskProcessor, UploadByteArrayResult result,
            AsyncCallback.UploadByteArray callback) {
        super(taskProcessor, result, TaskType.UPLOAD);
        this.uploadResult = result;
        this.callback = callback;
    }

    public void run(FTPConnection conn) {
        runOperation(conn, client -> {
                    setupProgressMonitoring(result.getNotifyInterval());
                    // Only WriteMode.APPEND appends; every other mode overwrites. The name put
                    // returns is not kept by this task.
                    client.put(uploadResult.getLocalBytes(), connection.convertPath(result.getRemoteFileName()),
                            uploadResult.getWriteMode().equals(WriteMode.APPEND));
                },
                callback == null ? null : () -> callback.onUploadByteArray(uploadResult), () -> uploadResult.endAsync());
    }
}
