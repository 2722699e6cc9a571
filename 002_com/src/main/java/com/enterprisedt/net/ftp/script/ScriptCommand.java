package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

/**
 * A command that the ScriptEngine runs.
 */
public interface ScriptCommand 
{
    /**
     * Runs the command.
     * 
     * @param engine   the engine running the command
     * @param ftp      the engine's connection, or null if none has been opened
     * @param commandName  the name the command was called by
     * @param args     the rest of the line, trimmed ("" if nothing follows the name)
     * @return the result, for the log and the shell
     */
    public CommandResult execute(ScriptEngine engine, 
                                 ProFTPClientInterface ftp, 
                                 String commandName, 
                                 String args) 
        throws IOException, FTPException;
    
    /**
     * @return what the command does and how it is called
     */
    public String helpMessage();
    
    /**
     * @return true if the command needs an open connection
     */
    public boolean mustBeConnected();
    
    /**
     * @return true if the command is written to the record file while recording
     */
    public boolean recordable();
}
