/*
 * Gives ConnectTask.run its protocol step for plain FTP: no validation or TLS settings are
 * applied, only connect and then login with the context's credentials.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ConnectResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Connects a connection over plain FTP.
 */
public class ConnectFTPTask extends ConnectTask {

    public ConnectFTPTask(FTPTaskProcessor taskProcessor, ConnectResult result, AsyncCallback.Connect callback) {
        super(taskProcessor, result, callback);
    }

    protected void connect(ProFTPClientInterface client, SecureConnectionContext context) throws Exception {
        // If the client is not an FTPClient, the cast below throws ClassCastException, which
        // ConnectTask.run catches and records as the failure.
        client.connect();
        ((FTPClient)client).login(context.getUserName(), context.getPassword());
    }
}
