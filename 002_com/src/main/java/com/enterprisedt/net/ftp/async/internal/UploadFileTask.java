/*
 * Uploads a local file as a queued single transfer, reporting progress through the connection's
 * listener. The write mode chooses between resume, append and overwrite, and the name the client
 * returns replaces the remote name in the result, which toString then shows.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.WriteMode;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.UploadFileResult;

/**
 * Uploads a local file: overwriting, appending or resuming as the write mode says. The result
 * gets the name the server stored the file under.
 */
public class UploadFileTask extends SingleTransferTask {

    private UploadFileResult uploadResult;

    private AsyncCallback.UploadFile callback;

    public UploadFileTask(FTPTaskProcessor taskProcessor, UploadFileResult result, AsyncCallback.UploadFile callback) {
        super(taskProcessor, result, TaskType.UPLOAD);
        this.uploadResult = result;
        this.callback = callback;
    }

    public void run(FTPConnection conn) {
        runOperation(conn, client -> {
                    setupProgressMonitoring(result.getNotifyInterval());
                    // resume is called before put so that this put continues a partial remote
                    // file; its append flag stays false in that case.
                    if (uploadResult.getWriteMode().equals(WriteMode.RESUME))
                        client.resume();
                    // uploadResult and result are the same object, so this overwrites the
                    // requested remote name; if put throws, the requested name is kept.
                    uploadResult.setRemoteFileName(client.put(uploadResult.getLocalFileName(),
                            connection.convertPath(result.getRemoteFileName()),
                            uploadResult.getWriteMode().equals(WriteMode.APPEND)));
                },
                callback == null ? null : () -> callback.onUploadFile(uploadResult), () -> uploadResult.endAsync());
    }

    public String toString() {
        return getId() + ":" + getTaskType().getName() + "[" + uploadResult.getLocalFileName() + "=>"
                + result.getRemoteFileName() + "]";
    }
}
