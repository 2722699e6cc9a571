// Stand-in for the SSH stack's prompt for a new password.
package com.enterprisedt.net.j2ssh.authentication;

public interface PasswordChangePrompt {
    /** The new password, asked for when the server demands a change. */
    String getNewPassword(String prompt);
}
