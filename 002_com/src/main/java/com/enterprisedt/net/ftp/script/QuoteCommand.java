/*
 * Sends the raw argument text to the server as one command and returns the server's reply as both
 * messages.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

public class QuoteCommand extends ScriptCommandImpl
{
    public CommandResult execute(ScriptEngine engine, 
            ProFTPClientInterface pftpci, 
            String commandName, 
            String args) 
    throws IOException, FTPException
    {         
        // The argument is passed through unchanged and is not checked or split.
        String result = pftpci.executeCommand(args);
        return new CommandResult(result, result);
    }
    
    public String helpMessage() {
        return "quote - run the supplied command on the server.";
    }

}
