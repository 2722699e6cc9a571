package com.enterprisedt.net.ftp.async.internal;

/**
 * Told when a task has run.
 */
public interface TaskCallback {

    /**
     * Receives the task itself, so its state and result can be read.
     */
    void onComplete(Task task);
}
