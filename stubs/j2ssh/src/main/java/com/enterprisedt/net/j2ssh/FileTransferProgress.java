// Stand-in for the SSH stack's transfer progress callback.
package com.enterprisedt.net.j2ssh;

/**
 * Told of a transfer's start, of the bytes moved so far and of its end; a transfer that finds
 * it cancelled stops.
 */
public interface FileTransferProgress {
    void started(long bytesTotal, String remoteFile);

    void progressed(long bytesSoFar);

    void completed();

    boolean isCancelled();

    void unCancel();
}
