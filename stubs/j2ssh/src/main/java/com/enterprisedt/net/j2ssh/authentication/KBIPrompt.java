// Stand-in for one prompt of the SSH stack's keyboard-interactive authentication.
package com.enterprisedt.net.j2ssh.authentication;

public class KBIPrompt {
    private final String prompt;
    private final boolean echo;
    private String response;

    public KBIPrompt(String prompt, boolean echo) {
        this.prompt = prompt;
        this.echo = echo;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String toString() {
        return prompt + (echo ? " (echo)" : "");
    }
}
