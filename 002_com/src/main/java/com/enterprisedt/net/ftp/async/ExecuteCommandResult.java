package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

/**
 * The result of an asynchronous command sent to the server.
 */
public class ExecuteCommandResult extends AsyncResult {

    /** The command */
    private String command;

    /** The server's reply */
    private String result;

    public ExecuteCommandResult(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Waits for the command and returns the server's reply.
     */
    public String endAsync() throws FTPException, IOException {
        endAsyncInternal();
        // This is the reply the task set. A failed command throws from endAsyncInternal before it
        // is reached.
        return result;
    }
}
