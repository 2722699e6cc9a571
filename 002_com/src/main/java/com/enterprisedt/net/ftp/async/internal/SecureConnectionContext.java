/*
 * Holds every setting one client connection needs, read mostly by the connect tasks:
 * ConnectTask.run takes host, port, timeout, content type and initial directory, and each
 * protocol's connect step takes the credentials and its own options. The pool clones the master
 * for every connection it makes, and checkCompatible compares one context against another. Cloning
 * is shallow: primitives and strings become independent, but arrays, the key stream, proxy
 * settings and both validation objects stay shared between the master and its clones. The
 * connected flag is the one field guarded by the object's monitor.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.ssh.SSHAuthPrompt;
import com.enterprisedt.net.ftp.ssh.SSHAuthenticationType;
import com.enterprisedt.net.ftp.ssh.SSHFTPValidator;
import com.enterprisedt.net.ftp.ssl.SSLFTPCertificateStore;
import com.enterprisedt.net.ftp.ssl.SSLFTPCipherSuite;
import com.enterprisedt.net.ftp.ssl.SSLFTPSecurityMechanism;
import com.enterprisedt.util.proxy.ProxySettings;

import java.io.IOException;
import java.io.InputStream;

/**
 * The settings of a connection: server, credentials, protocol and the protocol-specific options.
 * The client holds the master context; each task and each pooled connection works on a clone, so
 * that later changes by the client do not reach work already queued. A connection's context also
 * tracks the remote directory that connection is in.
 */
public class SecureConnectionContext implements Cloneable {

    private String remoteHost;

    /**
     * Zero means unset: ConnectTask only calls setRemotePort when this is above zero, so the
     * client keeps its own default port.
     */
    private int remotePort = 0;

    private String userName;

    private String password;

    /**
     * The pool makes an SSHFTPClient only for SFTP and an SSLFTPClient for any other protocol.
     */
    private Protocol protocol = Protocol.FTP;

    /**
     * Passed unchanged to client.setTimeout by ConnectTask before the protocol's connect step.
     */
    private int timeout = 60000;

    /**
     * Applied by ConnectTask with client.setType right after login, before the initial directory
     * change.
     */
    private FTPTransferType contentType = FTPTransferType.BINARY;

    private boolean detectContentType = false;

    private int maxTransferRate = -1;

    private boolean transferIntegrityCheck = false;

    private boolean compressionPreferred = false;

    /**
     * Null leaves a new connection in the directory the server puts it in after login; otherwise
     * ConnectTask changes into this directory first.
     */
    private String initialRemoteDirectory;

    /**
     * In a connection's clone this is the pwd reply after connect or a directory change; in the
     * master it is set by the connect callback or ChangeDirectoryTask, and the pool's disconnect
     * resets it to null.
     */
    private String remoteDirectory;

    /**
     * Handed to setValidateServer by both FTPS connect tasks before connecting; the SFTP task does
     * not read it.
     */
    private boolean serverValidationEnabled = false;

    private String clientCertificatePath;

    private String clientCertificatePassphrase;

    private boolean allowBasicConstraintsNonCA = false;

    /**
     * Read only by explicit FTPS: when true, PBSZ and PROT are skipped after login, so data
     * channels start unprotected.
     */
    private boolean startWithClearDataChannels = false;

    private boolean disableSessionResumption = false;

    private boolean disableWaitOnClose = false;

    private boolean disableSSLClosure = false;

    private boolean useUnencryptedCommands = false;

    /**
     * An array reference, so a clone shares the same array with the master.
     */
    private SSLFTPCipherSuite[] enabledCipherSuites;

    private String[] sslServerCommonNames;

    /**
     * Null makes explicit FTPS send AUTH with "TLS"; otherwise the mechanism's toString is sent.
     */
    private SSLFTPSecurityMechanism securityMechanism;

    /**
     * Defaults to password, the only way ConnectSFTPTask authenticates.
     */
    private SSHAuthenticationType sshAuthenticationType = SSHAuthenticationType.PASSWORD;

    private SSHAuthPrompt[] sshAuthPrompts;

    private String privateKeyFile;

    private String privateKeyFilePassphrase;

    /**
     * Shared by reference between the master and every clone, since clone does not copy it.
     */
    private InputStream privateKeyInputStream;

    /**
     * Shared by reference between clones, like the other arrays.
     */
    private byte[] privateKeyBytes;

    private boolean disableWaitForChannelClose = false;

    private boolean rekeyEnabled = true;

    private int maxPacketSize = 0;
    /**
     * Shared by reference between clones, like the validation objects.
     */
    private ProxySettings proxySettings;

    /**
     * Made once per master and shared by reference with every clone, so certificates loaded into
     * the master after cloning are seen by the clones as well.
     */
    private SSLFTPCertificateStore sslServerValidationCertificates = new SSLFTPCertificateStore();

    /**
     * Shared by reference with every clone, like the certificate store, so known hosts loaded
     * later reach all of them.
     */
    private SSHFTPValidator sshServerValidator = new SSHFTPValidator();

    /** Sleep after a number of files in multiple transfers */
    private boolean sleepEnabled = false;

    /**
     * Number of files after which a multiple transfer sleeps when sleepEnabled is true.
     */
    private int countBeforeSleep = 100;

    /** Seconds to sleep */
    private int sleepTime = 30;

    /** Bytes between progress notifications of transfers */
    private long transferNotifyInterval = 65535;

    /** Change into a path's directory and then use the bare file name */
    private boolean changeIntoPathDirectory = false;

    /** Is the client connected? Set by the connection pool. */
    private boolean connected = false;

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public FTPTransferType getContentType() {
        return contentType;
    }

    public void setContentType(FTPTransferType contentType) {
        this.contentType = contentType;
    }

    public boolean getDetectContentType() {
        return detectContentType;
    }

    public void setDetectContentType(boolean detectContentType) {
        this.detectContentType = detectContentType;
    }

    public int getMaxTransferRate() {
        return maxTransferRate;
    }

    public void setMaxTransferRate(int maxTransferRate) {
        this.maxTransferRate = maxTransferRate;
    }

    public boolean isTransferIntegrityCheck() {
        return transferIntegrityCheck;
    }

    public void setTransferIntegrityCheck(boolean transferIntegrityCheck) {
        this.transferIntegrityCheck = transferIntegrityCheck;
    }

    public boolean isCompressionPreferred() {
        return compressionPreferred;
    }

    public void setCompressionPreferred(boolean compressionPreferred) {
        this.compressionPreferred = compressionPreferred;
    }

    public String getInitialRemoteDirectory() {
        return initialRemoteDirectory;
    }

    public void setInitialRemoteDirectory(String initialRemoteDirectory) {
        this.initialRemoteDirectory = initialRemoteDirectory;
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public void setRemoteDirectory(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    public boolean isServerValidationEnabled() {
        return serverValidationEnabled;
    }

    public void setServerValidationEnabled(boolean serverValidationEnabled) {
        this.serverValidationEnabled = serverValidationEnabled;
    }

    public String getClientCertificatePath() {
        return clientCertificatePath;
    }

    public void setClientCertificatePath(String clientCertificatePath) {
        this.clientCertificatePath = clientCertificatePath;
    }

    public String getClientCertificatePassphrase() {
        return clientCertificatePassphrase;
    }

    public void setClientCertificatePassphrase(String clientCertificatePassphrase) {
        this.clientCertificatePassphrase = clientCertificatePassphrase;
    }

    public boolean isAllowBasicConstraintsNonCA() {
        return allowBasicConstraintsNonCA;
    }

    public void setAllowBasicConstraintsNonCA(boolean allowBasicConstraintsNonCA) {
        this.allowBasicConstraintsNonCA = allowBasicConstraintsNonCA;
    }

    public boolean isStartWithClearDataChannels() {
        return startWithClearDataChannels;
    }

    public void setStartWithClearDataChannels(boolean startWithClearDataChannels) {
        this.startWithClearDataChannels = startWithClearDataChannels;
    }

    public boolean isDisableSessionResumption() {
        return disableSessionResumption;
    }

    public void setDisableSessionResumption(boolean disableSessionResumption) {
        this.disableSessionResumption = disableSessionResumption;
    }

    public boolean isDisableWaitOnClose() {
        return disableWaitOnClose;
    }

    public void setDisableWaitOnClose(boolean disableWaitOnClose) {
        this.disableWaitOnClose = disableWaitOnClose;
    }

    public boolean isDisableSSLClosure() {
        return disableSSLClosure;
    }

    public void setDisableSSLClosure(boolean disableSSLClosure) {
        this.disableSSLClosure = disableSSLClosure;
    }

    public boolean isUseUnencryptedCommands() {
        return useUnencryptedCommands;
    }

    public void setUseUnencryptedCommands(boolean useUnencryptedCommands) {
        this.useUnencryptedCommands = useUnencryptedCommands;
    }

    public SSLFTPCipherSuite[] getEnabledCipherSuites() {
        return enabledCipherSuites;
    }

    public void setEnabledCipherSuites(SSLFTPCipherSuite[] enabledCipherSuites) {
        this.enabledCipherSuites = enabledCipherSuites;
    }

    public String[] getSSLServerCommonNames() {
        return sslServerCommonNames;
    }

    public void setSSLServerCommonNames(String[] sslServerCommonNames) {
        this.sslServerCommonNames = sslServerCommonNames;
    }

    public SSLFTPSecurityMechanism getSecurityMechanism() {
        return securityMechanism;
    }

    public void setSecurityMechanism(SSLFTPSecurityMechanism securityMechanism) {
        this.securityMechanism = securityMechanism;
    }

    public SSHAuthenticationType getSSHAuthenticationType() {
        return sshAuthenticationType;
    }

    public void setSSHAuthenticationType(SSHAuthenticationType sshAuthenticationType) {
        this.sshAuthenticationType = sshAuthenticationType;
    }

    public SSHAuthPrompt[] getSSHAuthPrompts() {
        return sshAuthPrompts;
    }

    public void setSSHAuthPrompts(SSHAuthPrompt[] sshAuthPrompts) {
        this.sshAuthPrompts = sshAuthPrompts;
    }

    public String getPrivateKeyFile() {
        return privateKeyFile;
    }

    public void setPrivateKeyFile(String privateKeyFile) {
        this.privateKeyFile = privateKeyFile;
    }

    public String getPrivateKeyFilePassphrase() {
        return privateKeyFilePassphrase;
    }

    public void setPrivateKeyFilePassphrase(String privateKeyFilePassphrase) {
        this.privateKeyFilePassphrase = privateKeyFilePassphrase;
    }

    public InputStream getPrivateKeyInputStream() {
        return privateKeyInputStream;
    }

    public void setPrivateKeyInputStream(InputStream privateKeyInputStream) {
        this.privateKeyInputStream = privateKeyInputStream;
    }

    public byte[] getPrivateKeyBytes() {
        return privateKeyBytes;
    }

    public void setPrivateKeyBytes(byte[] privateKeyBytes) {
        this.privateKeyBytes = privateKeyBytes;
    }

    public boolean isDisableWaitForChannelClose() {
        return disableWaitForChannelClose;
    }

    public void setDisableWaitForChannelClose(boolean disableWaitForChannelClose) {
        this.disableWaitForChannelClose = disableWaitForChannelClose;
    }

    public boolean isRekeyEnabled() {
        return rekeyEnabled;
    }

    public void setRekeyEnabled(boolean rekeyEnabled) {
        this.rekeyEnabled = rekeyEnabled;
    }

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    public void setMaxPacketSize(int maxPacketSize) {
        this.maxPacketSize = maxPacketSize;
    }

    public ProxySettings getProxySettings() {
        return proxySettings;
    }

    public void setProxySettings(ProxySettings proxySettings) {
        this.proxySettings = proxySettings;
    }

    /**
     * Returns the live store, not a copy; a change to it reaches every context that shares it.
     */
    public SSLFTPCertificateStore getSSLServerValidationCertificates() {
        return sslServerValidationCertificates;
    }

    public SSHFTPValidator getSSHServerValidator() {
        return sshServerValidator;
    }

    /**
     * Delegates to the shared validator, so this flag lives there rather than in this context.
     */
    public boolean isPortsInKnownHosts() {
        return sshServerValidator.isPortsInKnownHosts();
    }

    /**
     * Changing this on any clone changes it for the master and every other clone that shares the
     * validator.
     */
    public void setPortsInKnownHosts(boolean portsInKnownHosts) {
        sshServerValidator.setPortsInKnownHosts(portsInKnownHosts);
    }

    public boolean isSleepEnabled() {
        return sleepEnabled;
    }

    public int getCountBeforeSleep() {
        return countBeforeSleep;
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public long getTransferNotifyInterval() {
        return transferNotifyInterval;
    }

    public boolean changeIntoPathDirectory() {
        return changeIntoPathDirectory;
    }

    /**
     * Synchronized because the pool and the connect callback change the flag from task threads
     * while client calls read it.
     */
    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Package-private, so only classes in this package, such as the pool and the connect callback,
     * can change the connected state.
     */
    synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Loads the certificates that a server's certificate is validated against from a PEM file.
     */
    public void loadSSLServerValidation(String fileName) throws IOException, FTPException {
        // Adds to the shared store rather than replacing it, so earlier certificates stay.
        sslServerValidationCertificates.importPEMFile(fileName);
    }

    /**
     * Loads the known hosts that a server's host key is validated against.
     */
    public void loadSSHServerValidation(String fileName) throws IOException, FTPException {
        sshServerValidator.loadKnownHosts(fileName);
    }

    /**
     * Checks the connection state for a change of settings.
     *
     * @param connectIsInvalid true if the change needs a connection, false if it must come before
     *                         one
     */
    public void checkConnection(boolean connectIsInvalid) throws FTPException {
        // For example, checkConnection(true) before the connect has finished throws "not yet
        // connected", and checkConnection(false) after it throws "already connected".
        if (connectIsInvalid && !isConnected())
            throw new FTPException("The file transfer client has not yet connected to the server.");
        if (!connectIsInvalid && isConnected())
            throw new FTPException("The file transfer client has already been connected to the server.");
    }

    /**
     * Checks that a connection made with the other context can serve a task of this one: the same
     * protocol, server and user.
     */
    public void checkCompatible(SecureConnectionContext other) throws FTPException {
        // Only protocol, host, port and user are compared; password, directory and options may
        // differ. Ports are compared as stored, so 0 and an explicit 21 count as different even if
        // they reach the same server.
        if (!protocol.equals(other.protocol) || !same(remoteHost, other.remoteHost)
                || remotePort != other.remotePort || !same(userName, other.userName))
            throw new FTPException("Task's connection settings (" + userName + "@" + remoteHost + ":" + remotePort
                    + ") differ from the connection's (" + other.userName + "@" + other.remoteHost + ":"
                    + other.remotePort + ")");
    }

    /**
     * Null-safe equality: two nulls match, and a null never matches a non-null name.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public Object clone() {
        try {
            // Object.clone copies the fields one by one: primitives and strings become
            // independent, while arrays, the stream and the validation objects stay shared.
            return super.clone();
        }
        catch (CloneNotSupportedException ex) {
            // The class implements Cloneable, so Object.clone does not throw this; wrapping it
            // lets clone declare no checked exception.
            throw new InternalError(ex.getMessage());
        }
    }
}
