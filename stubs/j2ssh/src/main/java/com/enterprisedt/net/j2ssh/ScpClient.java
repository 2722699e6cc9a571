// Stand-in for the SSH stack's SCP client: copies over the connection with Apache MINA SSHD's SCP.
package com.enterprisedt.net.j2ssh;

import org.apache.sshd.scp.client.ScpClient.Option;
import org.apache.sshd.scp.client.ScpClientCreator;

import java.io.IOException;

/**
 * Copies files by SCP. The progress monitor is not told (sshd reports whole files only).
 */
public class ScpClient {
    private final org.apache.sshd.scp.client.ScpClient scp;

    public ScpClient(SshClient ssh, boolean cwd, FileTransferProgress progress) {
        this.scp = ScpClientCreator.instance().createScpClient(ssh.getSession());
    }

    public void put(String localFile, String remoteFile, boolean recursive) throws IOException {
        if (recursive)
            scp.upload(localFile, remoteFile, Option.Recursive);
        else
            scp.upload(localFile, remoteFile);
    }

    public void get(String localFile, String remoteFile, boolean recursive) throws IOException {
        if (recursive)
            scp.download(remoteFile, localFile, Option.Recursive);
        else
            scp.download(remoteFile, localFile);
    }
}
