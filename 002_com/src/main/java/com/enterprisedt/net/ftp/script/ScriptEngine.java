package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.util.debug.FileAppender;
import com.enterprisedt.util.debug.Level;
import com.enterprisedt.util.debug.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs script commands, one a line, against the connection that the open command makes.
 * A line is a command name and its arguments, e.g. "put report.txt"; a line holding '=' 
 * whose first word is no command is a set command ("user=anna").
 */
public class ScriptEngine 
{
    private static Logger logger = Logger.getLogger("ScriptEngine");
    
    /** Commands by every name they are called by */
    private Map commands = new HashMap();
    
    /** Variables by name, in the order they were first set */
    private Map variables = new LinkedHashMap();
    
    /** The open connection, or null */
    private ProFTPClientInterface ftp;
    
    private String remoteHost;
    
    private int port = 0;
    
    private String user;
    
    private String password;
    
    private Protocol protocol = Protocol.FTP;
    
    /**
     * Passive mode unless a command sets another.
     */
    private FTPConnectMode connectMode = FTPConnectMode.PASV;
    
    /** Timeout in seconds, 0 for none */
    private int timeout = 0;
    
    private int activeLowPort = 0;
    
    private int activeHighPort = 0;
    
    private String configFlags;
    
    private String clientCertificate;
    
    private String clientPassphrase;
    
    private String serverCertificate;
    
    private String commonName;
    
    private boolean ignoreCommonName = false;
    
    private String knownHosts;
    
    private String serverPublicKey;
    
    private String clientPrivateKey;
    
    private String clientPrivateKeyPass;
    
    /**
     * Starts as the JVM's working directory.
     */
    private String localDir = System.getProperty("user.dir");
    
    private boolean debug = false;
    
    private String recordFile;
    
    private PrintWriter recorder;
    
    /** Commands and replies of the control connection during the running command */
    private StringBuffer messages = new StringBuffer();
    
    /**
     * The collector appends to messages, which runCommand clears before each command. Each entry
     * ends in "\n\r".
     */
    private FTPMessageListener messageCollector = new FTPMessageListener() {
        public void logCommand(String cmd) {
            messages.append("---> ").append(cmd).append("\n\r");
        }
        public void logReply(String reply) {
            messages.append(reply).append("\n\r");
        }
    };
    
    public ScriptEngine() {
        // Names must be lower case, because runCommand lowercases the name it looks up.
        addCommand(new OpenCommand(), new String[] {"open", "connect"});
        addCommand(new ProtectCommand(), new String[] {"protect", "prot", "private", "clear"});
        addCommand(new PutCommand(), new String[] {"put", "append"});
        addCommand(new PwdCommand(), new String[] {"pwd"});
        addCommand(new QuitCommand(), new String[] {"quit", "bye", "close", "exit"});
        addCommand(new QuoteCommand(), new String[] {"quote"});
        addCommand(new RecordCommand(), new String[] {RecordCommand.recordKeyword, RecordCommand.stopKeyword});
        addCommand(new RenameCommand(), new String[] {"rename", "ren"});
        addCommand(new RmDirCommand(), new String[] {"rmdir"});
        addCommand(new SetCommand(), new String[] {"set"});
        addCommand(new SiteCommand(), new String[] {"site"});
        addCommand(new VersionCommand(), new String[] {"version", "ver"});
    }
    
    private void addCommand(ScriptCommand command, String[] names) {
        // A name listed twice maps to the command added last.
        for (int i = 0; i < names.length; i++)
            commands.put(names[i], command);
    }
    
    /**
     * Runs a script file.
     * 
     * @param file  path of the script
     * @return the result of each command run
     */
    public List executeScript(String file) throws IOException {
        // The file is closed even when reading fails. Command failures don't throw here; they come
        // back as error results.
        try (Reader in = new FileReader(file)) {
            return executeScript(in);
        }
    }
    
    /**
     * Runs the commands of a script, one a line; blank lines are skipped. The script stops
     * at the first command that fails, and at a command that ends the session.
     * 
     * @param script  the script
     * @return the result of each command run
     */
    public List executeScript(Reader script) throws IOException {
        List results = new ArrayList();
        // The caller's reader is not closed here, so the caller still owns it.
        BufferedReader in = new BufferedReader(script);
        String line;
        while ((line = in.readLine()) != null) {
            // A line of only whitespace is skipped and gives no result.
            if (line.trim().length() == 0)
                continue;
            CommandResult result = runCommand(line);
            results.add(result);
            // The stopping command's result is the last in the list, and later lines are not run.
            if (result.isError() || result.isForceShellExit())
                break;
        }
        return results;
    }
    
    /**
     * Runs one command line.
     * 
     * @param line  the command name followed by its arguments
     * @return the command's result; an error result if it is unknown, needs a connection 
     * that is not open, or failed
     */
    public CommandResult runCommand(String line) {
        line = line.trim();
        int end = 0;
        // The name ends at the first whitespace, e.g. "PUT  a.txt" gives name "put" and args
        // "a.txt".
        while (end < line.length() && !Character.isWhitespace(line.charAt(end)))
            end++;
        // Lowercased, so command names are case-insensitive.
        String name = line.substring(0, end).toLowerCase();
        String args = line.substring(end).trim();
        ScriptCommand command = (ScriptCommand)commands.get(name);
        // A '=' at position 0 doesn't count. The whole line goes to set, so "user = anna" gives
        // args "user = anna". A known command with '=' in its arguments runs as itself.
        if (command == null && line.indexOf('=') > 0) {
            name = "set";
            args = line;
            command = (ScriptCommand)commands.get(name);
        }
        if (command == null) {
            String msg = "Unknown command '" + name + "'";
            return new CommandResult(true, msg, msg);
        }
        // Commands that don't need a connection can receive a null ftp.
        if (command.mustBeConnected() && (ftp == null || !ftp.connected())) {
            String msg = "Not connected - open a connection before '" + name + "'";
            return new CommandResult(true, msg, msg);
        }
        // Cleared so that the debug output shows only this command's traffic.
        messages.setLength(0);
        CommandResult result;
        try {
            result = command.execute(this, ftp, name, args);
        }
        catch (Exception ex) {
            logger.debug("'" + line + "' failed", ex);
            String msg = name + " failed: " + ex.getMessage();
            result = new CommandResult(true, msg, msg);
        }
        if (debug && messages.length() > 0) {
            // With debug on, the traffic comes before the command's output, or stands alone if the
            // output is null.
            result.shellOutput = messages + (result.shellOutput != null ? result.shellOutput : "");
        }
        if (result.getMessage() != null) {
            if (result.isError())
                logger.error(result.getMessage());
            else
                logger.info(result.getMessage());
        }
        // Only recordable commands that succeed are recorded. The trimmed line is written as
        // typed, not rewritten as set, and flushed at once so the file stays current.
        if (recorder != null && command.recordable() && !result.isError()) {
            recorder.println(line);
            recorder.flush();
        }
        return result;
    }
    
    public void setFtp(ProFTPClientInterface ftp) {
        // Every later command receives this connection, and runCommand's connection check reads
        // it.
        this.ftp = ftp;
    }
    
    /**
     * @return the listener that the open command hands to the FTP client; the commands and 
     * replies it hears are shown before a command's output when debug is on
     */
    public FTPMessageListener getMessageCollector() {
        return messageCollector;
    }
    
    public ScriptVariable getVariable(String name) {
        // null for a variable that was never set.
        return (ScriptVariable)variables.get(name);
    }
    
    public void setVariable(String name, String value) {
        // Re-setting a name replaces its value but keeps its first-set position in the map's
        // order.
        variables.put(name, new ScriptVariable(value));
    }
    
    /**
     * @return the variables (ScriptVariable) by name
     */
    public Map getVariablesMap() {
        // The live map, not a copy, so changes made through it reach the engine.
        return variables;
    }
    
    /**
     * Starts writing each recordable command that runs without error to the record file.
     * 
     * @param file  the record file; if null or empty, the one set before
     */
    public void startRecording(String file) throws IOException {
        // A null or empty file keeps the previous record file. If none was ever set, this throws.
        if (file != null && file.length() > 0)
            recordFile = file;
        if (recordFile == null)
            throw new IOException("No record file set");
        // Any open recorder is closed first. FileWriter without append overwrites an existing
        // record file.
        stopRecording();
        recorder = new PrintWriter(new FileWriter(recordFile));
    }
    
    public void stopRecording() {
        if (recorder != null) {
            // Nulled so that stopping twice does nothing.
            recorder.close();
            recorder = null;
        }
    }
    
    public boolean isRecording() {
        return recorder != null;
    }
    
    public String getRecordFile() {
        return recordFile;
    }
    
    public void setRecordFile(String recordFile) {
        this.recordFile = recordFile;
    }
    
    /**
     * Sends the log to a file (instead of any file set before).
     */
    public void setLogFile(String file) throws IOException {
        Logger.clearAppenders();
        Logger.addAppender(new FileAppender(file));
    }
    
    public void setLogLevel(Level level) {
        Logger.setLevel(level);
    }
    
    public boolean isDebug() {
        return debug;
    }
    
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    
    public String getRemoteHost() {
        return remoteHost;
    }
    
    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }
    
    /**
     * @return the port, 0 for the protocol's default
     */
    public int getPort() {
        return port;
    }
    
    public void setPort(int port) {
        this.port = port;
    }
    
    public String getUser() {
        return user;
    }
    
    public void setUser(String user) {
        this.user = user;
    }
    
    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    public Protocol getProtocol() {
        return protocol;
    }
    
    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }
    
    public FTPConnectMode getConnectMode() {
        return connectMode;
    }
    
    public void setConnectMode(FTPConnectMode connectMode) {
        this.connectMode = connectMode;
    }
    
    /**
     * @return the timeout in seconds, 0 for none
     */
    public int getTimeout() {
        return timeout;
    }
    
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    
    public int getActiveLowPort() {
        return activeLowPort;
    }
    
    public int getActiveHighPort() {
        return activeHighPort;
    }
    
    /**
     * Both bounds are stored as given. Both start at 0.
     */
    public void setActivePortRange(int low, int high) {
        activeLowPort = low;
        activeHighPort = high;
    }
    
    public String getConfigFlags() {
        return configFlags;
    }
    
    public void setConfigFlags(String configFlags) {
        this.configFlags = configFlags;
    }
    
    public String getClientCertificate() {
        return clientCertificate;
    }
    
    public void setClientCertificate(String clientCertificate) {
        this.clientCertificate = clientCertificate;
    }
    
    public String getClientPassphrase() {
        return clientPassphrase;
    }
    
    public void setClientPassphrase(String clientPassphrase) {
        this.clientPassphrase = clientPassphrase;
    }
    
    public String getServerCertificate() {
        return serverCertificate;
    }
    
    public void setServerCertificate(String serverCertificate) {
        this.serverCertificate = serverCertificate;
    }
    
    public String getCommonName() {
        return commonName;
    }
    
    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }
    
    public boolean getIgnoreCommonName() {
        return ignoreCommonName;
    }
    
    public void setIgnoreCommonName(boolean ignoreCommonName) {
        this.ignoreCommonName = ignoreCommonName;
    }
    
    public String getKnownHosts() {
        return knownHosts;
    }
    
    public void setKnownHosts(String knownHosts) {
        this.knownHosts = knownHosts;
    }
    
    public String getServerPublicKey() {
        return serverPublicKey;
    }
    
    public void setServerPublicKey(String serverPublicKey) {
        this.serverPublicKey = serverPublicKey;
    }
    
    public String getClientPrivateKey() {
        return clientPrivateKey;
    }
    
    public void setClientPrivateKey(String clientPrivateKey) {
        this.clientPrivateKey = clientPrivateKey;
    }
    
    public String getClientPrivateKeyPass() {
        return clientPrivateKeyPass;
    }
    
    public void setClientPrivateKeyPass(String clientPrivateKeyPass) {
        this.clientPrivateKeyPass = clientPrivateKeyPass;
    }
    
    public String getLocalDir() {
        return localDir;
    }
    
    public void setLocalDir(String localDir) {
        this.localDir = localDir;
    }
}
