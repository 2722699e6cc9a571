package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.async.internal.ConnectTask;
import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

import java.util.Vector;

/**
 * The result of an asynchronous connect. A connect opens each connection of the pool by a task of its own; the tasks are kept here.
 */
public class ConnectResult extends AsyncResult {

    /** The connect tasks of this connect */
    private Vector tasks = new Vector();

    /**
     * Holds one task per connection opened. Vector's methods are synchronized, so adding from
     * several threads keeps the list whole.
     */
    public void addTask(ConnectTask task) {
        tasks.addElement(task);
    }

    public void endAsync() throws FTPException, IOException {
        endAsyncInternal();
    }
}
