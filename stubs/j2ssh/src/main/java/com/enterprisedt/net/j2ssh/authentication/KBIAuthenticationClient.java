// Stand-in for the SSH stack's keyboard-interactive authentication.
package com.enterprisedt.net.j2ssh.authentication;

import org.apache.sshd.client.auth.keyboard.UserAuthKeyboardInteractiveFactory;
import org.apache.sshd.client.auth.keyboard.UserInteraction;
import org.apache.sshd.client.auth.password.PasswordIdentityProvider;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;

import java.util.Collections;

public class KBIAuthenticationClient extends SshAuthenticationClient {
    private KBIRequestHandler handler;

    public void setKBIRequestHandler(KBIRequestHandler handler) {
        this.handler = handler;
    }

    public void prepare(ClientSession session) {
        session.setUserAuthFactories(Collections.singletonList(UserAuthKeyboardInteractiveFactory.INSTANCE));
        session.setPasswordIdentityProvider(PasswordIdentityProvider.EMPTY_PASSWORDS_PROVIDER);
        session.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
        session.setUserInteraction(new UserInteraction() {
            public String[] interactive(ClientSession s, String name, String instruction,
                                        String lang, String[] prompt, boolean[] echo) {
                KBIPrompt[] prompts = new KBIPrompt[prompt.length];
                for (int i = 0; i < prompt.length; i++)
                    prompts[i] = new KBIPrompt(prompt[i], echo[i]);
                // With no handler set this stub throws NullPointerException here, whereas j2ssh
                // refuses with an AuthenticationProtocolException before authenticating.
                handler.processPrompts(name, instruction, prompts);
                String[] responses = new String[prompts.length];
                for (int i = 0; i < prompts.length; i++)
                    responses[i] = prompts[i].getResponse() == null ? "" : prompts[i].getResponse();
                return responses;
            }

            public String getUpdatedPassword(ClientSession s, String prompt, String lang) {
                return null;
            }
        });
    }
}
