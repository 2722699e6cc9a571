// Stand-in for the SSH stack's public key authentication.
package com.enterprisedt.net.j2ssh.authentication;

import com.enterprisedt.net.j2ssh.transport.publickey.SshPrivateKey;
import org.apache.sshd.client.auth.password.PasswordIdentityProvider;
import org.apache.sshd.client.auth.pubkey.UserAuthPublicKeyFactory;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;

import java.util.Collections;

public class PublicKeyAuthenticationClient extends SshAuthenticationClient {
    private SshPrivateKey key;

    public void setKey(SshPrivateKey key) {
        this.key = key;
    }

    public void prepare(ClientSession session) {
        session.setUserAuthFactories(Collections.singletonList(UserAuthPublicKeyFactory.INSTANCE));
        session.setPasswordIdentityProvider(PasswordIdentityProvider.EMPTY_PASSWORDS_PROVIDER);
        session.setKeyIdentityProvider(KeyIdentityProvider.wrapKeyPairs(key.getKeyPair()));
    }
}
