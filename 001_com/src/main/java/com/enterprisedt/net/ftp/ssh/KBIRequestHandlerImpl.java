package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.j2ssh.authentication.KBIPrompt;
import com.enterprisedt.net.j2ssh.authentication.KBIRequestHandler;
import com.enterprisedt.util.debug.Logger;

/**
 * Implementation of J2SSH KBI Request Handler. Maps J2SSH prompts to our prompts
 */
class KBIRequestHandlerImpl implements KBIRequestHandler {

    private static Logger logger =
            Logger.getLogger("com.enterprisedt.net.ftp.ssh.KBIRequestHandlerImpl");

    /**
     * The SSH authentications prompts we should respond to
     */
    private SSHAuthPrompt[] authPrompts;

    /**
     * Constructor
     *
     * @param authPrompts array of prompts
     */
    KBIRequestHandlerImpl(SSHAuthPrompt authPrompts[]) {
        this.authPrompts = authPrompts;
    }

    /**
      * {@inheritDoc}
     */
    public void processPrompts(String name, String instruction, KBIPrompt prompts[]) {
        // A null prompt array is ignored, leaving nothing answered.
        if(prompts == null) {
            logger.debug("Null prompt array supplied");
            return;
        }

        logger.debug("Name='" + name
                + "',Instruction='" + instruction
                + "',promptcount=" + prompts.length);

        for (int i = 0; i < prompts.length; i++) {
            logger.debug("prompt[" + i + "]: " + prompts[i].toString());
            processPrompt(prompts[i]);
        }
    }

    // processes the prompt
    private void processPrompt(KBIPrompt prompt) {
        logger.debug("Processing prompt=" + prompt.getPrompt());

        // see if we have a prompt match
        String promptTxt = prompt.getPrompt();
        // Both the prompt and each configured prompt are upper-cased, so matching ignores case and
        // succeeds when the configured text appears anywhere in the server prompt.
        promptTxt = promptTxt.toUpperCase();

        for (int i = 0; i < authPrompts.length; i++) {
            int ix = promptTxt.indexOf(authPrompts[i].getPrompt().toUpperCase());
            // The first configured prompt that matches wins; a prompt with no match gets no
            // response set.
            if (ix >= 0) {
                logger.debug("Matching prompt found for '" + prompt.getPrompt() + "'");
                // we have a match - supply the response and exit
                prompt.setResponse(authPrompts[i].getResponse());
                return;
            }
        }
    }
}
