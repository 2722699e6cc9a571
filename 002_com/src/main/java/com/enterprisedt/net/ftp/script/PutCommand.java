/*
 * Uploads a single local file, or appends to a remote file when run as "append", through the
 * client's put. The first argument is resolved against the engine's local directory when it is a
 * bare filename, and the remote name defaults to the local file's name.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.util.StringUtils;

import java.io.File;
import java.io.IOException;

public class PutCommand extends ScriptCommandImpl 
{
    public CommandResult execute(ScriptEngine engine, 
                                 ProFTPClientInterface pftpci, 
                                 String commandName, 
                                 String args) 
        throws IOException, FTPException 
    {

        // parts[0] is the local file and parts[1], if present, is the remote name; further parts
        // are ignored.
        String[] parts = StringUtils.split(args);
        File localFile = new File(parts[0]);
        // The default remote name drops any directory, so "dir/data.txt" is uploaded as
        // "data.txt".
        String remoteFile = localFile.getName(); 
        String localDir = engine.getLocalDir() + File.separator;
      
        // use the supplied path, or prepend the local dir to a bare filename
        String local = null;
        // A path with a parent, such as "dir/data.txt", is used as given; only a bare name like
        // "data.txt" becomes the local directory, a separator and "data.txt".
        if (localFile.getParent() != null) {
            local = parts[0];              
        }
        else {
            // prepend the local dir
            local = localDir + parts[0];
        }
        
        if (parts.length > 1) {
            remoteFile = parts[1];
        }
        
        boolean append = false;
        // The same class serves both put and append, and the command name alone decides which
        // happens.
        if (commandName.equals("append")) {
            append = true;
        }
       
        // do the work - throws FTPException
        pftpci.put(local, remoteFile, append);
        
        CommandResult result =  new CommandResult("Successfully uploaded " + local
            + " to " + remoteFile, "Successfully uploaded file"); 
        // Counts as one upload so the caller can total the transfers; a failed put throws before
        // this point and counts nothing.
        result.setUploadCount(1);
        return result;
    }

    public String helpMessage() {
        return "put localfile [remotefile] - Upload a local file to the remote host. " + 
        "The localfile parameter can be a filename or the full path of a local " +
        "file. If it is a filename, the current local working directory is " +
        "prepended.The remotefile parameter should be a filename or a path. " +
        "Not all servers support the use of a path - in this case navigate to " +
        "the correct remote directory using cd. If the remotefile parameter is " +
        "not supplied, the local file name will be used. ";
    }
    
}
