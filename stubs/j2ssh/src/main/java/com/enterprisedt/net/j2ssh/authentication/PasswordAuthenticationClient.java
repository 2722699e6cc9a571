// Stand-in for the SSH stack's password authentication.
package com.enterprisedt.net.j2ssh.authentication;

import org.apache.sshd.client.auth.keyboard.UserInteraction;
import org.apache.sshd.client.auth.password.PasswordIdentityProvider;
import org.apache.sshd.client.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;

import java.util.Collections;

public class PasswordAuthenticationClient extends SshAuthenticationClient {
    private String password;
    private PasswordChangePrompt changePrompt;

    public void setPassword(String password) {
        this.password = password;
    }

    /** Asked for a new password when the server demands one; null declines the change. */
    public void setPasswordChangePrompt(PasswordChangePrompt prompt) {
        this.changePrompt = prompt;
    }

    public void prepare(ClientSession session) {
        session.setUserAuthFactories(Collections.singletonList(UserAuthPasswordFactory.INSTANCE));
        session.setPasswordIdentityProvider(PasswordIdentityProvider.wrapPasswords(password));
        session.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
        session.setUserInteraction(new UserInteraction() {
            public String[] interactive(ClientSession s, String name, String instruction,
                                        String lang, String[] prompt, boolean[] echo) {
                return null;
            }

            public String getUpdatedPassword(ClientSession s, String prompt, String lang) {
                return changePrompt == null ? null : changePrompt.getNewPassword(prompt);
            }
        });
    }
}
