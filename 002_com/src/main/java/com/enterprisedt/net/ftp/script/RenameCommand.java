/*
 * Renames a remote file from the first name to the second, checking that exactly two names are
 * given.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.util.StringUtils;

import java.io.IOException;

public class RenameCommand extends ScriptCommandImpl 
{
    public CommandResult execute(ScriptEngine engine, 
                                 ProFTPClientInterface pftpci, 
                                 String commandName, 
                                 String args) 
        throws IOException, FTPException 
    {

        String[] names = StringUtils.split(args);
        // "a.txt b.txt" is accepted; one name or three names are refused before anything is sent
        // to the server.
        if (names.length != 2) {
            String msg = "Two filenames must be supplied";
            return new CommandResult(true, msg, msg);
        }
                
        // A failure here is thrown out of execute, so the success result below is returned only
        // after the rename worked.
        pftpci.rename(names[0], names[1]);       
        return new CommandResult("Successfully renamed " + names[0] + 
            " to " + names[1], names[0] + " renamed to " + names[1]);
    }

    public String helpMessage() {
        return "rename remotefile1 remotefile2 (ren) - Rename a remote file " +
            "from remotefile1 to remotefile2.  Note that both parameters " +
            "should be filenames, not full paths.";
    }
}
