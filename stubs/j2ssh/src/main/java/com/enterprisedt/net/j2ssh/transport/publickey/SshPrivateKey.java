// Stand-in for the SSH stack's private key: the key pair that public key authentication signs with.
package com.enterprisedt.net.j2ssh.transport.publickey;

import java.security.KeyPair;

public class SshPrivateKey {
    private final KeyPair keyPair;

    SshPrivateKey(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }
}
