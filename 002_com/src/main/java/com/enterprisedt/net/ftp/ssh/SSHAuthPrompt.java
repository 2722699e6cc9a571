package com.enterprisedt.net.ftp.ssh;

/**
 * A keyboard-interactive prompt and the response to give to it: a server prompt that contains
 * the prompt text (any case) is answered with the response.
 */
public class SSHAuthPrompt {

    /**
     * Both fields are fixed at construction; neither is checked for null.
     */
    private final String prompt;
    private final String response;

    public SSHAuthPrompt(String prompt, String response) {
        this.prompt = prompt;
        this.response = response;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getResponse() {
        return response;
    }
}
