package com.enterprisedt.net.ftp.script;

/**
 * The result of running a script command: a message for the log, and the output shown 
 * in the shell.
 */
public class CommandResult 
{
    private boolean error;
    
    private String message;
    
    /**
     * Package-private so that ScriptEngine can put the debug traffic in front of the output.
     */
    String shellOutput;
    
    /**
     * When true, executeScript runs nothing after this command.
     */
    private boolean forceShellExit = false;
    
    /**
     * Starts at 0. Only a command that uploads sets it.
     */
    private int uploadCount = 0;
    
    /**
     * An empty result
     */
    public CommandResult() {
        // No error, no log message, no shell output.
        this(false, null, null);
    }
    
    /**
     * A successful result
     * 
     * @param message      message for the log, or null
     * @param shellOutput  output for the shell, or null
     */
    public CommandResult(String message, String shellOutput) {
        this(false, message, shellOutput);
    }
    
    /**
     * @param error        true if the command failed
     * @param message      message for the log, or null
     * @param shellOutput  output for the shell, or null
     */
    public CommandResult(boolean error, String message, String shellOutput) {
        this.error = error;
        this.message = message;
        this.shellOutput = shellOutput;
    }
    
    public boolean isError() {
        return error;
    }
    
    public String getMessage() {
        return message;
    }
    
    public String getShellOutput() {
        return shellOutput;
    }
    
    /**
     * @return true if the session must end after this command
     */
    public boolean isForceShellExit() {
        return forceShellExit;
    }
    
    public void setForceShellExit(boolean forceShellExit) {
        this.forceShellExit = forceShellExit;
    }
    
    /**
     * @return the number of files the command uploaded
     */
    public int getUploadCount() {
        return uploadCount;
    }
    
    public void setUploadCount(int uploadCount) {
        this.uploadCount = uploadCount;
    }
}
