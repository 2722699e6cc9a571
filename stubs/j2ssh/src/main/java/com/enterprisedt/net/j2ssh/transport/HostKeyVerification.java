// Stand-in for the SSH stack's host key check.
package com.enterprisedt.net.j2ssh.transport;

import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey;

public interface HostKeyVerification {
    /** True if the host's key is accepted; the host is "name", or "[name]:port" off port 22. */
    boolean verifyHost(String host, SshPublicKey key) throws TransportProtocolException;
}
