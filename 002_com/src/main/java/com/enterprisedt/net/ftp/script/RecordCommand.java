/*
 * Starts or stops the engine's command recording, depending on whether the command name is
 * "record" or "stop". Record passes the trimmed argument to the engine as the file name; stop ends
 * an active recording.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

public class RecordCommand extends ScriptCommandImpl 
{
    /**
     * Command names are compared with these case-insensitively, so "RECORD" and "Stop" also match.
     */
    static String recordKeyword = "record";
    
    static String stopKeyword = "stop";
    
    public RecordCommand() {
        super.setMustBeConnected(false);
    }
    
    /**
     * Record and stop are never written to the recording themselves.
     */
    public boolean recordable() {
        return false; 
    }
    
    public CommandResult execute(ScriptEngine engine, 
                                 ProFTPClientInterface pftpci, 
                                 String commandName, 
                                 String args)
        throws IOException, FTPException 
    {
        String plainMessage = null; 

        // A null argument stays null and is passed to startRecording unchanged.
        String file = (args != null ? args.trim() : null);
        
        if (commandName.equalsIgnoreCase(recordKeyword)) {
            try {
                engine.startRecording(file);
                plainMessage = 
                    "Started recording to " + file;
            } 
            catch (IOException e) {
                // An IOException on start is reported in the message rather than thrown, so the
                // script keeps running.
                plainMessage = 
                    "Failed to start recording to " + file + 
                    ": " + e.getMessage();
            }
        }
        else if (commandName.equalsIgnoreCase(stopKeyword)) {
            if (engine.isRecording()) {
                engine.stopRecording();
                plainMessage = "Stopped recording to " + engine.getRecordFile();
            }
            else {
                plainMessage = "Recording was not active"; 
            }
        }
          
        // Only the second message is set; a command name that matches neither keyword leaves it
        // null.
        return new CommandResult(null, plainMessage);
    }

    public String helpMessage() {
        return "record/stop - start recording commands to a supplied file " + 
               "until stop is called.";
               
    }

}
