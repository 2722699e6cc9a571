// Stand-in for the SSH stack's handler of keyboard-interactive prompts.
package com.enterprisedt.net.j2ssh.authentication;

public interface KBIRequestHandler {
    /** Sets a response on each prompt it can answer. */
    void processPrompts(String name, String instruction, KBIPrompt[] prompts);
}
