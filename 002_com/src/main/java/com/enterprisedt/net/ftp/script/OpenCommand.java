/*
 * Opens a new client connection for the script engine, taking host, port, credentials and security
 * settings from the engine, with an optional "host[:port]" argument that overrides host and port.
 * The SFTP protocol gets an SSHFTPClient with host-key validation and key or password
 * authentication. Every other protocol gets an SSLFTPClient with config flags, connect mode,
 * certificates and an active port range. Host, port and timeout are then applied, the
 * protocol-specific connect and login run, and the client is set to binary and handed to the
 * engine with setFtp. Setup failures are caught and returned as a CommandResult whose first
 * argument is true, rather than thrown.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.enterprisedt.net.ftp.ssl.SSLFTPStandardValidator;
import com.enterprisedt.util.StringUtils;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OpenCommand extends ScriptCommandImpl 
{      
    /**
     * Used only by parseConfigFlags, to report each accepted or unrecognised flag name.
     */
    private static Logger logger = Logger.getLogger("OpenCommand");
     
    /** SSL config flags */
    private Map configFlags = new HashMap();
    
    /**
     * Open creates the connection, so it must run while unconnected; the flag map has to be filled
     * here before any execute call can parse flags.
     */
    public OpenCommand() {
        super.setMustBeConnected(false);
        initConfigFlags();
    }
    
    public String helpMessage() {
        return "open - Opens the connection to the remote server. The user " +
        "and password must already be set via the set command. Can also use " +
        "'connect'. If the remote host is not already set, it must be " +
        "supplied here (and will override any previous setting for this " +
        "connection attempt). The port number can also be optionally " +
        "supplied (but the host must be provided). e.g. open " +
        "ftphost.example:21";
    }

    /**
     * Checks are made in order: an existing connection, then the host/port argument, then client
     * setup; each check can stop the command early with a flagged result.
     */
    public CommandResult execute(ScriptEngine engine, 
                                 ProFTPClientInterface pftpci, 
                                 String commandName, 
                                 String args) 
        throws IOException, FTPException {

        ProFTPClientInterface ftp = null;
        
        // pftpci is null before the first successful open, so the null test must come first; an
        // open session has to be closed rather than replaced.
        if (pftpci != null && pftpci.connected()) {
            String msg = "Connection open - close before calling open";
            return new CommandResult(true, msg, msg); 
        }
        
        // remote host	
        String remoteHost = engine.getRemoteHost(); 
        // A port of zero or less means none is set; the port is only passed to the client and
        // shown in messages when it is greater than zero.
        int port = engine.getPort();
      
        // if args supplied, overrides anything in the engine
        if (args != null && args.length() > 0) {
            
            // For "ftphost.example:21", parts is ["ftphost.example", "21"], so the host is
            // replaced and the port becomes 21; with no colon, only the host changes and the
            // engine's port is kept.
            String[] parts = StringUtils.split(args, ':');
            
            // host
            remoteHost = parts[0];
            
            // port if supplied
            if (parts.length > 1) {
                try {
                    // A value such as "abc" throws NumberFormatException and ends the command
                    // before any client is created.
                    port = Integer.parseInt(parts[1]);
                }
                catch (NumberFormatException ex) {
                    String msg = "Could not determine port number: '" +
                        args + "'"; 
                    return new CommandResult(true, msg, msg);                    
                }
            }
        }
        
        try {  
            // Only SFTP takes this branch; FTP and both FTPS modes all use the SSLFTPClient branch
            // below.
            if (engine.getProtocol().equals(Protocol.SFTP)) {
                
                // configure option-specific auth
                SSHFTPClient sshftp = new SSHFTPClient();
                ftp = sshftp;
                      
                // set server public key for host validation, if supplied
                if (engine.getServerPublicKey() != null) { 
                    // The key is registered under the effective host, which includes any override
                    // from the argument, so validation matches the host actually contacted.
                    sshftp.getValidator().addKnownHost(remoteHost, 
                            engine.getServerPublicKey());
                }
                
                // load known hosts file for host validation, if supplied
                if (engine.getKnownHosts() != null) {
                    // A known-hosts file and a single public key can both be used, adding to the
                    // same validator.
                    sshftp.getValidator().loadKnownHosts(engine.getKnownHosts());
                }
                
                // disable host validation if no public keys have been set
                if (engine.getServerPublicKey() == null && 
                        engine.getKnownHosts() == null)
                {
                    // Validation is switched off only when neither a public key nor a known-hosts
                    // file was given.
                    sshftp.getValidator().setHostValidationEnabled(false);
                }

                // set client identity using private key, if supplied
                if (engine.getClientPrivateKey() != null) {
                    
                    // ensure passphrase is supplied
                    if (engine.getClientPrivateKeyPass() == null) {
                        // A private key without a passphrase is refused before any connection
                        // attempt is made.
                        String msg = "Passphrase must be supplied for client " + 
                            "private key";
                        return new CommandResult(true, msg, msg);
                    }
                    
                    // Key authentication replaces password authentication; the password is not
                    // used when a private key is set.
                    sshftp.setAuthentication(engine.getClientPrivateKey(), 
                            engine.getUser(), engine.getClientPrivateKeyPass()); 
                }
                else {
                    sshftp.setAuthentication(engine.getUser(), engine.getPassword());
                }
            } 
            else {
                
                SSLFTPClient sslftp = new SSLFTPClient();
                ftp = sslftp;
                
                // configure config flags from set and params
                if (engine.getConfigFlags() != null) {
                    // An engine string such as "DISABLE_SSL_CLOSURE|IMPLICIT_FTPS" is converted to
                    // the OR of those flag bits.
                    sslftp.setConfigFlags(parseConfigFlags(engine.getConfigFlags())); 
                }
                else {
                    // defaults: disable control and data wait on close
                    sslftp.setConfigFlags(SSLFTPClient.ConfigFlags.DISABLE_WAIT_ON_CLOSE); 
                }
                
                // connection settings
                sslftp.setConnectMode(engine.getConnectMode());
                // The engine's message collector receives the client's messages for this
                // connection.
                sslftp.setMessageListener(engine.getMessageCollector()); 
                // Server validation stays off unless a server certificate is supplied below.
                sslftp.setValidateServer(false);
                
                // client certificate                
                if (engine.getClientCertificate() != null) 
                {   
                    // ensure password is supplied
                    if (engine.getClientPassphrase() == null) {
                        String msg = "Password must be supplied for client " + 
                            "certificate";
                        return new CommandResult(true, msg, msg);
                    }
                    
                    try {
                        // Any failure while loading the certificate, of whatever exception type,
                        // becomes a flagged result that names the cause.
                        sslftp.loadClientCertificate(
                                engine.getClientCertificate(),
                                engine.getClientPassphrase());
                    }
                    catch (Exception ex) {
                        String msg = "Failed to load client certificate: " +
                            ex.getMessage();
                        return new CommandResult(true, msg, msg);
                    }
                }
              
                // Server certificate
                if (engine.getServerCertificate() != null) {
                    sslftp.setValidateServer(true);
                    try {  
                        // The PEM file is imported into the root store that is used to validate
                        // the server, which is why validation was enabled just before.
                        sslftp.getRootCertificateStore().importPEMFile(
                                engine.getServerCertificate());
                    }
                    catch (Exception ex) {
                        String msg = "Failed to load server/root certificate: " +
                            ex.getMessage();
                        return new CommandResult(true, msg, msg);
                    }
                    
                    // Ignoring the common name takes precedence over an explicit common name; if
                    // neither is set, no custom validator is installed.
                    if (engine.getIgnoreCommonName()) {
                        sslftp.setCustomValidator(new SSLFTPStandardValidator(false)); 
                    }
                    else if (engine.getCommonName() != null) {
                        sslftp.setCustomValidator(new SSLFTPStandardValidator(
                                engine.getCommonName())); 
                    }
                }
                
                // The range is applied only when both bounds are positive; otherwise the client's
                // default is kept.
                if (engine.getActiveLowPort() > 0 && engine.getActiveHighPort() > 0) {
                    sslftp.setActivePortRange(engine.getActiveLowPort(), 
                            engine.getActiveHighPort());
                }
            }
            
            // common config
            ftp.setRemoteHost(remoteHost);
            // Applied only after the client exists, because each branch above creates a different
            // client.
            if (port > 0) {
                ftp.setRemotePort(port);
            }
            // The engine value is multiplied by 1000 here, so 30 becomes 30000.
            ftp.setTimeout(engine.getTimeout()*1000);  
            
            // connect and login
            if (engine.getProtocol().equals(Protocol.FTP)) {
                // Plain FTP connects and logs in with no TLS step.
                ftp.connect();
                ((FTPClient)ftp).login(engine.getUser(), engine.getPassword());
            }
            else if (engine.getProtocol().equals(Protocol.FTPS_EXPLICIT)) {
                // Explicit FTPS connects in the clear and sends AUTH TLS before login, so the user
                // and password are sent over TLS.
                ftp.connect();
                ((SSLFTPClient)ftp).auth("TLS");
                ((SSLFTPClient)ftp).login(engine.getUser(), engine.getPassword());
            }
            else if (engine.getProtocol().equals(Protocol.FTPS_IMPLICIT)){
                ((SSLFTPClient)ftp).setImplicitFTPS(true);
                // The implicit flag must be set before connect, because implicit FTPS uses TLS
                // from the first byte; SFTP has no login call because its authentication was set
                // before connecting.
                ftp.connect();
                ((SSLFTPClient)ftp).login(engine.getUser(), engine.getPassword());
            }
            else if (engine.getProtocol().equals(Protocol.SFTP)) {
                ((SSHFTPClient)ftp).connect();
            }
        }
        catch (Throwable ex) {
            // Throwable is caught, so errors as well as exceptions are reported; the message shows
            // host and, when positive, port.
            String msg = "Failed to open connection to " + remoteHost +
                (port > 0 ? (":" + Integer.toString(port)) : "") + "\n\r" + ex.getMessage();
            return new CommandResult(true, msg, msg); 
        }
        
        // Every successfully opened connection starts in binary transfer mode.
        ftp.setType(FTPTransferType.BINARY);
                    
        // Only a fully connected client is stored; every failure path above returns before this
        // point.
        engine.setFtp(ftp);
       
        String msg = "Opened connection to " + remoteHost +
            (port > 0 ? (":" + Integer.toString(port)) : "");
        return new CommandResult(msg, msg);
    }

    /**
     * Maps each accepted flag name to its SSLFTPClient constant; a name that is not added here is
     * rejected by parseConfigFlags.
     */
    private void initConfigFlags() {
        configFlags.put("DISABLE_CONTROL_SSL_CLOSURE", 
                new Integer(SSLFTPClient.ConfigFlags.DISABLE_CONTROL_SSL_CLOSURE));
        configFlags.put("DISABLE_DATA_SSL_CLOSURE", 
                new Integer(SSLFTPClient.ConfigFlags.DISABLE_DATA_SSL_CLOSURE));
        configFlags.put("DISABLE_SSL_CLOSURE", 
                new Integer(SSLFTPClient.ConfigFlags.DISABLE_SSL_CLOSURE));
        configFlags.put("DISABLE_CONTROL_WAIT_ON_CLOSE", 
                new Integer(SSLFTPClient.ConfigFlags.DISABLE_CONTROL_WAIT_ON_CLOSE));
        configFlags.put("DISABLE_DATA_WAIT_ON_CLOSE", 
                new Integer(SSLFTPClient.ConfigFlags.DISABLE_DATA_WAIT_ON_CLOSE));
        configFlags.put("DISABLE_WAIT_ON_CLOSE", 
                new Integer(SSLFTPClient.ConfigFlags.DISABLE_WAIT_ON_CLOSE));
        configFlags.put("START_WITH_CLEAR_DATA_CHANNELS", 
                new Integer(SSLFTPClient.ConfigFlags.START_WITH_CLEAR_DATA_CHANNELS));
        
        configFlags.put("IMPLICIT_FTPS", 
                new Integer(SSLFTPClient.ConfigFlags.IMPLICIT_FTPS));
        
        configFlags.put("ALLOW_BASIC_CONSTRAINTS_IN_NON_CA", 
                new Integer(SSLFTPClient.ConfigFlags.ALLOW_BASIC_CONSTRAINTS_IN_NON_CA));
        
        configFlags.put("DISABLE_SESSION_RESUMPTION", 
                new Integer(SSLFTPClient.ConfigFlags.DISABLE_SESSION_RESUMPTION));
    }
    
    /**
     * For "disable_ssl_closure | implicit_ftps", each part is upper-cased and trimmed, looked up,
     * and OR'd into the result; unknown names are logged and skipped, so input with no known names
     * returns 0.
     */
    private int parseConfigFlags(String sFlags) {
        
        String[] flags = StringUtils.split(sFlags, '|');
        int parsedFlags = 0;
        
        for (int i=0; i<flags.length; i++) {
            
            String flag = flags[i].toUpperCase().trim();
            Integer value = (Integer)configFlags.get(flag);
            if (value != null) {
                parsedFlags |= value.intValue();
                logger.debug("Setting config flag = " + flag);
            }
            else {
                logger.warn("Failed to recognize config flag = " + flag);
            }
        }
            
        return parsedFlags;
    }
}
