/*
 * Supplies the protocol step that ConnectTask.run calls once host, port and timeout are set on the
 * client. ConnectTask.run then sets the transfer type and the initial directory, and it records
 * any exception thrown here as the connect's failure.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ConnectResult;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * Connects a connection over implicit FTPS: TLS from the start, then the login.
 */
public class ConnectFTPSITask extends ConnectTask {

    public ConnectFTPSITask(FTPTaskProcessor taskProcessor, ConnectResult result, AsyncCallback.Connect callback) {
        super(taskProcessor, result, callback);
    }

    protected void connect(ProFTPClientInterface client, SecureConnectionContext context) throws Exception {
        SSLFTPClient ftps = (SSLFTPClient)client;
        ftps.setValidateServer(context.isServerValidationEnabled());
        ftps.setRootCertificateStore(context.getSSLServerValidationCertificates());
        // Set before client.connect(), so the connect itself already runs in implicit mode.
        ftps.setImplicitFTPS(true);
        client.connect();
        ftps.login(context.getUserName(), context.getPassword());
        // Unlike the explicit task, this one never reads startWithClearDataChannels, so PBSZ 0 and
        // PROT P are sent after every login.
        ftps.pbsz(0);
        ftps.prot('P');
    }
}
