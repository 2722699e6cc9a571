package com.enterprisedt.net.ftp.ssh;

/**
 * Answers a server's password prompt with the given password.
 */
public class SSHPasswordPrompt extends SSHAuthPrompt {

    public SSHPasswordPrompt(String password) {
        // The prompt text is the lowercase word "password"; the password is the response.
        super("password", password);
    }
}
