/*
 * Exposes the SSH options of a SecureConnectionContext as a settings object, forwarding each
 * getter and setter to the wrapped connection. Setters that change a value first call
 * connection.checkConnection(false) and only then delegate, so if that check throws, the value is
 * never stored; setRekeyEnabled is the one setter without that call. The algorithm methods call
 * static SSHFTPAlgorithm methods rather than the connection, so they take no connection argument
 * and their effect does not pass through this object's context.
 */
package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.async.internal.SecureConnectionContext;
import com.enterprisedt.net.ftp.ssh.SSHAuthPrompt;
import com.enterprisedt.net.ftp.ssh.SSHAuthenticationType;
import com.enterprisedt.net.ftp.ssh.SSHFTPAlgorithm;
import com.enterprisedt.net.ftp.ssh.SSHFTPException;
import com.enterprisedt.net.ftp.ssh.SSHFTPValidator;

import java.io.InputStream;

public class AdvancedSSHSettings {

    /**
     * The context that every accessor reads from and writes to; assigned once by the constructor
     * and never reassigned in this class.
     */
    private SecureConnectionContext connection;

    /**
     * Package-private, so only classes in com.enterprisedt.net.ftp can wrap a context; a null
     * context would make every later accessor throw NullPointerException.
     */
    AdvancedSSHSettings(SecureConnectionContext connection) {
        super();
        this.connection = connection;
    }

    public SSHFTPValidator getSSHServerValidator() {
        return connection.getSSHServerValidator();
    }

    public boolean isDisableWaitForChannelClose() {
        return connection.isDisableWaitForChannelClose();
    }

    /**
     * Each checked setter passes the same false argument, and the check always runs before the new
     * value reaches the connection.
     */
    public void setDisableWaitForChannelClose(boolean disableWaitForChannelClose) throws FTPException {
        connection.checkConnection(false);
        connection.setDisableWaitForChannelClose(disableWaitForChannelClose);
    }

    public boolean isRekeyEnabled() {
        return connection.isRekeyEnabled();
    }

    public void setRekeyEnabled(boolean rekeyEnabled) {
        connection.setRekeyEnabled(rekeyEnabled);
    }

    public String getPrivateKeyFile() {
        return connection.getPrivateKeyFile();
    }

    public void setPrivateKeyFile(String privateKeyFile) throws FTPException {
        connection.checkConnection(false);
        connection.setPrivateKeyFile(privateKeyFile);
    }

    /**
     * The private key can be supplied as a file path, an input stream or raw bytes, each stored
     * through its own setter; this class does not decide which of them takes effect.
     */
    public InputStream getPrivateKeyInputStream() {
        return connection.getPrivateKeyInputStream();
    }

    public void setPrivateKeyInputStream(InputStream is) throws FTPException {
        connection.checkConnection(false);
        connection.setPrivateKeyInputStream(is);
    }

    public byte[] getPrivateKeyBytes() {
        return connection.getPrivateKeyBytes();
    }

    public void setPrivateKeyBytes(byte[] privateKeyBytes) throws FTPException {
        connection.checkConnection(false);
        connection.setPrivateKeyBytes(privateKeyBytes);
    }

    public String getPrivateKeyFilePassphrase() {
        return connection.getPrivateKeyFilePassphrase();
    }

    public void setPrivateKeyFilePassphrase(String privateKeyFilePassphrase) throws FTPException {
        connection.checkConnection(false);
        connection.setPrivateKeyFilePassphrase(privateKeyFilePassphrase);
    }

    /**
     * A static lookup: the result does not depend on this object or its connection, and only the
     * disabling and enabling methods below run the connection check.
     */
    public SSHFTPAlgorithm[] getEnabledAlgorithms() {
        return SSHFTPAlgorithm.getEnabledAlgorithms();
    }

    public SSHFTPAlgorithm[] getEnabledAlgorithms(int type) throws SSHFTPException {
        return SSHFTPAlgorithm.getEnabledAlgorithms(type);
    }

    /**
     * The connection check runs first, but the disabling itself is done through SSHFTPAlgorithm by
     * type, not on this connection.
     */
    public void disableAllAlgorithms(int type) throws FTPException {
        connection.checkConnection(false);
        SSHFTPAlgorithm.disableAllAlgorithms(type);
    }

    public void disableAllAlgorithms() throws FTPException {
        connection.checkConnection(false);
        SSHFTPAlgorithm.disableAllAlgorithms();
    }

    public void setAlgorithmEnabled(SSHFTPAlgorithm alg, boolean value) throws FTPException {
        connection.checkConnection(false);
        SSHFTPAlgorithm.setAlgorithmEnabled(alg, value);
    }

    public int getMaxPacketSize() {
        return connection.getMaxPacketSize();
    }

    /**
     * No range check is made here; any int, including zero or a negative value, is handed to the
     * connection once the check passes.
     */
    public void setMaxPacketSize(int maxPacketSize) throws FTPException {
        connection.checkConnection(false);
        connection.setMaxPacketSize(maxPacketSize);
    }

    public SSHAuthenticationType getAuthenticationType() {
        return connection.getSSHAuthenticationType();
    }

    public void setAuthenticationType(SSHAuthenticationType type) throws FTPException {
        connection.checkConnection(false);
        connection.setSSHAuthenticationType(type);
    }

    public SSHAuthPrompt[] getSSHAuthPrompts() {
        return connection.getSSHAuthPrompts();
    }

    /**
     * The array is passed through as given, with no null or empty check in this class.
     */
    public void setSSHAuthPrompts(SSHAuthPrompt[] keyboardAuthPrompts) throws FTPException {
        connection.checkConnection(false);
        connection.setSSHAuthPrompts(keyboardAuthPrompts);
    }

    public boolean isPortsInKnownHosts() {
        return connection.isPortsInKnownHosts();
    }

    public void setPortsInKnownHosts(boolean value) throws FTPException {
        connection.checkConnection(false);
        connection.setPortsInKnownHosts(value);
    }
    
}
