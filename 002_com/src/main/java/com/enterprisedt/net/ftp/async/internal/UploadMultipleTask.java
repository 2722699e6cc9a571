/*
 * Uploads many local files in one queued task: inside runOperation it prepares the connection for
 * multiple uploads, sets up progress monitoring, picks a filter and a remote directory, then hands
 * everything to the client's mput, optionally recursing.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.WildcardFilter;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.UploadMultipleResult;

import java.io.FileFilter;

/**
 * Uploads the local files that match a wildcard or a filter, into the remote directory given or
 * the current one.
 */
public class UploadMultipleTask extends MultipleTransferTask {

    private UploadMultipleResult result;

    private AsyncCallback.UploadMultiple callback;

    public UploadMultipleTask(FTPTaskProcessor taskProcessor, UploadMultipleResult result,
            AsyncCallback.UploadMultiple callback) {
        super(taskProcessor, result, TaskType.UPLOAD_MULTIPLE);
        this.result = result;
        this.callback = callback;
    }

    public void run(FTPConnection conn) {
        runOperation(conn, client -> {
                    configureMultipleUploads(conn);
                    setupProgressMonitoring(result.getNotifyInterval());
                    // An explicit filter wins over the wildcard; with neither, mput gets a null
                    // filter.
                    FileFilter filter = result.getFilter();
                    if (filter == null && result.getWildcard() != null)
                        filter = new WildcardFilter(result.getWildcard());
                    // Falls back to the context's remote directory, the one configureConnection
                    // already changed into.
                    String rdir = result.getRemoteDir() == null ?
                            getContext().getRemoteDirectory() : result.getRemoteDir();
                    client.mput(result.getLocalDir(), rdir, filter, result.isRecursive());
                },
                callback == null ? null : () -> callback.onUploadMultiple(result), () -> result.endAsync());
    }

    /**
     * Shows "null" as the target when no remote directory was given, even though the upload then
     * used the context's.
     */
    public String toString() {
        return getId() + ":" + getTaskType().getName() + "[" + result.getLocalDir() + "=>" + result.getRemoteDir() + "]";
    }
}
