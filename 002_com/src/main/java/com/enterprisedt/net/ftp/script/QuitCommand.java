/*
 * Closes the connection when one is open, or else asks the shell to exit, so a first quit closes
 * the connection and a second ends the session.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

public class QuitCommand extends ScriptCommandImpl 
{
    /**
     * Quit has to work without a connection, because that is when it ends the session.
     */
    public QuitCommand() {
        super.setMustBeConnected(false);
    }
    
    public CommandResult execute(ScriptEngine engine, 
                                 ProFTPClientInterface pftpci, 
                                 String commandName, 
                                 String args) 
        throws IOException, FTPException 
    {

        CommandResult result = null;
        
        // pftpci is null when no connection has been opened, so it is tested before connected is
        // called.
        boolean isConnected =
                pftpci != null &&
                pftpci.connected();
        
        if (isConnected) {
            pftpci.quit(); 
            result =  new CommandResult("Successfully closed connection", "Closed connection"); 
        }
        else {
            result =  new CommandResult("Closing session", "Closing session");
            // Only the unconnected case forces the shell to exit; quitting a live connection
            // leaves the session running.
            result.setForceShellExit(true);
        }
        
        return result;
    }
    
    public String helpMessage() {
        return "quit (bye,close,exit) - close the current connection, or if " +
        "unconnected quit the session.";        
    }
}
