// Stand-in for the SSH stack's authentication method.
package com.enterprisedt.net.j2ssh.authentication;

import org.apache.sshd.client.session.ClientSession;

/**
 * One way to authenticate a user; it sets up the session so that only this method is tried.
 */
public abstract class SshAuthenticationClient {
    private String username;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /** Sets up the session's authentication for this method alone. */
    public abstract void prepare(ClientSession session);
}
