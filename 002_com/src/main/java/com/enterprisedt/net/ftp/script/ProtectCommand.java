/*
 * Changes the data channel protection level of an explicit FTPS session by calling prot with 'P'
 * (private, encrypted) or 'C' (clear). The level comes either from the command name, so that
 * "private" and "clear" work as commands on their own, or from the argument of protect.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;

import java.io.IOException;

public class ProtectCommand extends ScriptCommandImpl
{
    public CommandResult execute(ScriptEngine engine, 
            ProFTPClientInterface pftpci, 
            String cmdName, 
            String args) 
        throws IOException, FTPException
    {      
        // Every protocol other than explicit FTPS is refused, including implicit FTPS, before the
        // client is cast to SSLFTPClient.
        if (!engine.getProtocol().equals(Protocol.FTPS_EXPLICIT)) {
            String msg = "protect can only be called for the " +      
                "ftps protocol";
            return new CommandResult(true, msg, msg);
        }
        
        char protLevel;
        
        // The command name is compared case-sensitively and the argument case-insensitively, so
        // "prot P" and "protect private" both select 'P'.
        if (cmdName.equals("private") || args.equalsIgnoreCase("private") || 
                args.equalsIgnoreCase("p")) {
            protLevel = 'P';
        }
        else if (cmdName.equals("clear") || args.equalsIgnoreCase("clear") ||
                args.equalsIgnoreCase("c")) {
            protLevel = 'C';
        }
        else {
            // Any other argument, for example "safe", is reported and no PROT command is sent.
            String msg = "'" + args + "' is not 'private' or 'clear'"; 
            return new CommandResult(true, msg, msg);
        }

        ((SSLFTPClient)pftpci).prot(protLevel);
    
        return new CommandResult(cmdName + " succeeded", cmdName + " succeeded");
    }

    public String helpMessage() {
        return "protect (prot) - Change the protection level of the data channel. " + 
        "Supported options are 'clear' (or 'c') to set data channels to unencrypted " + 
        "and  'private' (or 'p') to set data channels to encrypted. e.g. " +
        "'protect clear' or 'prot c'. Alternatively 'private' has the same effect as " +
        "'protect private', and 'clear' has the same effect as 'protect clear'. ";
    }
}
