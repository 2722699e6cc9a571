/*
 * Removes the remote directory named by the whole argument string; any failure from rmdir is
 * thrown to the caller without being caught.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

public class RmDirCommand extends ScriptCommandImpl 
{
    public CommandResult execute(ScriptEngine engine, 
                                 ProFTPClientInterface pftpci, 
                                 String commandName, 
                                 String args) 
        throws IOException, FTPException 
    {
        pftpci.rmdir(args); 
        return new CommandResult("Successfully removed directory " + args, 
            args + " removed");
    }

    public String helpMessage() {
        return "rmdir remotedir - delete the remotedir directory. It must be empty.";
    }
}
