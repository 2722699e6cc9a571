/*
 * Gives ConnectTask.run its protocol step for SFTP. Only the user name and password are used; this
 * step does not read the context's authentication type, private key or prompts.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.ssh.SSHFTPClient;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ConnectResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Connects a connection over SFTP with password authentication.
 */
public class ConnectSFTPTask extends ConnectTask {

    public ConnectSFTPTask(FTPTaskProcessor taskProcessor, ConnectResult result, AsyncCallback.Connect callback) {
        super(taskProcessor, result, callback);
    }

    protected void connect(ProFTPClientInterface client, SecureConnectionContext context) throws Exception {
        SSHFTPClient sftp = (SSHFTPClient)client;
        // Credentials go in before client.connect(), because nothing after connect authenticates;
        // SFTP has no separate login call here.
        sftp.setAuthentication(context.getUserName(), context.getPassword());
        client.connect();
    }
}
