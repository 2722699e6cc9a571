package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ConnectResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Connects a connection over explicit FTPS: AUTH on the plain control connection, then the login, with the data channels protected unless the context says to start clear.
 */
public class ConnectFTPSETask extends ConnectTask {

    public ConnectFTPSETask(FTPTaskProcessor taskProcessor, ConnectResult result, AsyncCallback.Connect callback) {
        super(taskProcessor, result, callback);
    }

    protected void connect(ProFTPClientInterface client, SecureConnectionContext context) throws Exception {
        SSLFTPClient ftps = (SSLFTPClient)client;
        // Validation settings go in before connect, since the server certificate is checked during
        // the TLS handshake that AUTH starts.
        ftps.setValidateServer(context.isServerValidationEnabled());
        ftps.setRootCertificateStore(context.getSSLServerValidationCertificates());
        client.connect();
        // TLS is used when the context names no mechanism.
        ftps.auth(context.getSecurityMechanism() == null ? "TLS" : context.getSecurityMechanism().toString());
        ftps.login(context.getUserName(), context.getPassword());
        // With clear data channels only the control connection is encrypted.
        if (!context.isStartWithClearDataChannels()) {
            // PBSZ must come before PROT, and P asks for protected data channels.
            ftps.pbsz(0);
            ftps.prot('P');
        }
    }
}
