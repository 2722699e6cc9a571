package PelneVik;

import arch.Bytes;

import com.ibm.iDoctor.util.log.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import ssh.CommandExecution;
import ssh.Connection;

import util.AppException;

public class PelneVik_2
{
    private static Log log = null;
    
	private static String version = "V00.01.10";
    
    /**
     * The version string is packed into an int from its digit groups, so "V00.01.10" gives
     * "00"+"01"+"10" = 1110; the format must stay Vdd.dd.d... or substring throws at class load.
     */
    private static int intVersion = Integer.valueOf(version.substring(1, 3)+version.substring(4, 6)+ version.substring(7));
    
    // Parameters
    protected static String m_strSystemName = "";
    protected static String m_strScriptFile = "";
    protected static String m_strScriptFileGO = "";
    protected static String m_strLogFile = "";
    protected static String m_strKeyFile = "";
    protected static String m_strLogOutput = "";
    protected static String m_strScript = "";
    protected static String m_strUser = "";
	protected static String m_strPassword = "";
    
    // Misc
    protected static String newline = System.getProperty("line.separator");
    protected static Connection m_conn = null;
    
    /**
     * Entry point: connects to the system and runs the script file against it
     * @param args - system, user, password, input file, output file and optional keyfile
     */
    public static void main(String[] args)
    {
        try 
        {
            log = Log.on("IBM", "iDoctor", "PelneVik.log", false,"PelneVik",true,true);
        }
        catch (FileNotFoundException e) 
        {
            System.err.println("Error: Unable to set up logging");
            e.printStackTrace();
        }
        
        System.out.println("PelneVik - " + version);
      
        if (args.length < 5)
        {
            System.err.println("Incorrect number of parameters.  Need at least 5 parameters:  system, user, password (or passphrase if using keyfile), input file, output file, putty .ppk keyfile");
            System.err.println("PelneVik parameters provided:");
            
            for(int i=0; i<args.length; i++)
            {
            	// The third parameter is the password or passphrase
            	System.err.println("\tParm: " + (i == 2 ? "********" : args[i]));
            }
            
            exit(1);
        }
        
        // Load the input parameters
        m_strSystemName = args[0];
        m_strUser = args[1];
        m_strPassword = args[2];
        m_strScriptFile = args[3];
        m_strScriptFileGO = args[3] + ".GO";
        m_strLogFile = args[4];
        
        System.err.println("PelneVik parameters:");
        System.err.println("\tHostName:\t\t"   + m_strSystemName);
        // Hex dumps expose stray or non-printing characters in the host name and user that the
        // plain text line would hide.
        System.err.println("\tHostName:\t\t"   + Bytes.toHexString(m_strSystemName.getBytes()));
        System.err.println("\tUser:\t\t\t"     + m_strUser);
        System.err.println("\tUser:\t\t\t"     + Bytes.toHexString(m_strUser.getBytes()));
        // Only the hash of the password is printed so the value itself never reaches the error
        // stream.
        System.err.println("\tPassword hash:\t"+ m_strPassword.hashCode());
        System.err.println("\tScript, Input File:\t" + m_strScriptFile);
        System.err.println("\tOutput File:\t"  + m_strLogFile);
        
        if (args.length >= 6)
        {
            m_strKeyFile = args[5];
            System.err.println("\tKey File:\t"     + m_strKeyFile);
        }
        
        // Trim the key file path
        m_strKeyFile = m_strKeyFile.trim();
        
        // Connect to the system
        connect();
        
        // Read the script file
        m_strScript = ReadTextFile(m_strScriptFile);
        
        // Check for failure
        if (m_strScript.equals(""))
        {
            System.err.println("Error: The script file " + m_strScriptFile + " is either empty or could not be found." + "\r\n");
            exit(4);
        }
        
        // Check for failure of Key file
        if (ReadTextFile(m_strKeyFile).equals("") && !m_strKeyFile.equals(""))
        {
            System.err.println("Error: The Putty keyfile " + m_strKeyFile + " is either empty or could not be found." + "\r\n");
            exit(7);
        }
        
        String strType ="";
        String strData = "";
        int iIndex = -1;
        int iLineEnd = -1;
        
        // Loop through the script file
        while (m_conn.isConnected())
        {
            strData = m_strScript;
            
            iIndex = strData.indexOf("SEND ");
            iLineEnd = -1;
            
            if (iIndex != -1)
            {
               // Find the end of the line
               iLineEnd = strData.indexOf(newline,iIndex);
                
               // Skips "SEND " plus one more character after the keyword, and drops the two
               // characters before the line end, so each SEND line must carry one delimiter
               // character on each side of the command.
               strData = strData.substring(iIndex+6,iLineEnd - 2);
                
               // Move up
               m_strScript = m_strScript.substring(iLineEnd + 1);

               // Process
               // If it's the end of the script...
               if (strData.equals("<<ENDSCRIPT>>"))
               {
                   CreateLogFile();
                   exit(0);
               }
               
               // If it's a <<WAIT>>...
               else if (strData.equals("<<WAIT>>"))
               {
                   // Output collected so far is written before the wait so the caller can read it
                   // while the session stays open.
                   CreateLogFile();
                   
                   // Set up to process script
                   m_strScript = "";
                   m_strLogOutput = "";
                   String strOut = "";
                   String strError = "";
                   
                   // Remove the input file.  
                   DeleteFile(m_strScriptFile);
                   
                   File f = new File(m_strScriptFileGO);
                   
                   // Compared by reference: the loop relies on m_strScript still holding the ""
                   // literal assigned above, and keeps polling while the re-read file is empty.
                   while (m_strScript == "")
                   {
                       try
                       {
                           // Wait a bit
                           Thread.sleep(250);
                       }
                       catch (Exception e) {}
                       if (f.exists())
                       {
                           m_strScript = ReadTextFile(m_strScriptFile);
                       }
                   }
               }
               else
               {
                   // Add the output to the logfile as a "Send"
                   AddOutput("> " + strData + newline);
                   
                   try
                   {
                       // Process the command
                       CommandExecution cmdEx = m_conn.execCommand(strData);
                       
                       // Output exit status
                       if (cmdEx.getExitStatus() != 0l)
                       {
                           AddOutput(cmdEx.getStdout() + newline);
                           AddOutput(cmdEx.getStderr() + newline);
                       }
                       
                       AddOutput(cmdEx.getStdout() + newline);
                       AddOutput(cmdEx.getStderr() + newline);
                   }
                   catch (IOException e)
                   {
                       // Error reported
                       System.err.println("Error issuing the command " + strData);
                       
                       // Add to output
                       AddOutput("IOException occurred when issuing the command " + strData);
                       e.printStackTrace();
                       
                       // Attempt to reconnect
                       try
                       {
                           m_conn.close();
                       }
                       catch (Exception ex) {}
                       connect();
                   }
               }
            }
        }
        
        // Always succeed at this point
        exit(0);
    }
    
    /**
     * Replaces m_conn; every failure path ends the process with a distinct exit code, so callers
     * can rely on m_conn being non-null after return.
     */
    protected static void connect()
    {
        // Establish connection
        m_conn = null;
        
        try 
        {
            if (m_strKeyFile.equals(""))
            {
                // Connect with user and password
                m_conn = new Connection(m_strSystemName, m_strUser, m_strPassword);
            }
            else
            {
                // Connect with key file
                m_conn = new Connection(m_strSystemName, m_strUser, m_strKeyFile, m_strPassword);
            }
            
            if (m_conn.isConnected())
            {
                System.out.println("Connected to " + m_strSystemName);
            }
            else
            {
                System.err.println("Error: Not connected to " + m_strSystemName);
            }
        } 
        catch (UnknownHostException e) 
        {
            e.printStackTrace();
            
            System.err.println("Could not connect to the System " + m_strSystemName);
            exit(2);
        }
        catch (ConnectException e)
        {
            System.err.println(e);
            e.printStackTrace();
            
            System.err.println("A firewall or proxy server may be blocking access to system " + m_strSystemName);
            exit(6);
        }
        catch (IOException e) 
        {
            System.err.println(e);
            e.printStackTrace();
            
            System.err.println("Authentication with the System " + m_strSystemName + " failed.");
            exit(3);
        }
        catch (GeneralSecurityException e) 
        {
            System.err.println(e);
            e.printStackTrace();
            
            System.err.println("Authentication with the System " + m_strSystemName + " using keyfile " + m_strKeyFile + " failed.");
            exit(8);
        }
        catch (AppException e)
        {
            System.err.println(e);
            e.printStackTrace();
            
            System.err.println("Authentication with the System " + m_strSystemName + " using keyfile " + m_strKeyFile + " failed.");
            exit(8);
        }
        
        // Set time out to 20 minutes
        final int millisecondsPerSecond  = 1000;
        final int secondsPerMinute = 60;
        final int milliseondsPerMinute = millisecondsPerSecond * secondsPerMinute;
        
        final int minutes = 20;
        final int milliseconds = minutes * milliseondsPerMinute; 
        
        m_conn.setTimeout(milliseconds);
    }
    
    /**
     * Exit call with option to log non-normal termination
     * @param exitValue
     */
    private static void exit(int exitValue) 
    {
        if (log != null) 
        {
          log.println();
          System.out.println("PelneVik exiting with return code: " + exitValue);
          Log.restore();
        }
        
        System.exit(exitValue);
    }
    
    /**
     * Read a .txt file into a String
     * @param filename - String [Full path of the file to storage]
     * @return String :If Successful
     */
    private static String ReadTextFile(String filename)
    {
        BufferedReader bufRead = null;
        String strLine = "";
        StringBuilder json = new StringBuilder("");      
        
        try 
        {
            bufRead = new BufferedReader(new FileReader(filename));            

            try 
            {
                // While there's data
                while ((strLine = bufRead.readLine()) != null)
                {
                    // Add a newline for processing the script
                    json.append(strLine);
                    json.append(newline);
                }
            } 
            catch (IOException e1)
            {
                // Doesn't matter since we don't write
            }
        } 
        catch (IOException e) 
        {
            // Doesn't matter since we don't write
        } 
        finally 
        {
            try 
            {
                if (bufRead != null) 
                    bufRead.close();
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
        }
        return json.toString();
    }
    
    /**
     * Delete the previous logfile and write the collected output to it
     * @return boolean :If Successful
     */
    private static boolean CreateLogFile()
    {
        // Delete the previous log file
        DeleteFile(m_strLogFile);
        
        File file = new File(m_strLogFile);
        try 
        {
            // Write the log
            BufferedWriter writer = new BufferedWriter(new FileWriter(m_strLogFile));
            
            // Write the contents
            writer.write(m_strLogOutput);        
           
            // Close the file
            writer.close();
            return true;
        } 
        catch (IOException e) 
        {
            System.err.println(e.toString());
            return false;
        }
    }
    
    /**
     * Delete the file specified on the input
     * @param strFilePath
     * @return true if successful false otherwise
     */
    private static boolean DeleteFile(String strFilePath)
    {
        try
        {
            // Try to delete the file specified
            if (new File(strFilePath).delete()) 
            {   
                // Report success
                System.out.println(strFilePath + " deleted");
                return true;
            }
            
            // Failed
            else
              System.out.println("DeleteFile function failed on" + strFilePath);
        }
        catch (Exception e)
        {
            // Report Error
            e.printStackTrace();
        }
        
        // Return possibly default value
        return false;
    }
    
    /**
     * Normalises bare newlines to the platform separator, echoes the text, and appends it to the
     * buffer later written by CreateLogFile.
     */
    private static void AddOutput(String strIn)
    {
        String strText = strIn.replaceAll("\n", newline);
        System.out.println(strText);
        m_strLogOutput += strText;
    }
}
