/*
 * Returns the current remote working directory from the client's pwd.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

public class PwdCommand extends ScriptCommandImpl 
{
    public CommandResult execute(ScriptEngine engine, 
                                 ProFTPClientInterface pftpci, 
                                 String commandName, 
                                 String args) 
        throws IOException, FTPException {

        String result = pftpci.pwd();
        
        // Only the second message carries the directory; the first is null.
        return new CommandResult(null, result);               
    }
    
    public String helpMessage() {
        return "pwd - print the current remote working directory.";
    }
}
