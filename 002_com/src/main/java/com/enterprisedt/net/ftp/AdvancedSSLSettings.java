/*
 * Exposes the SSL options of a SecureConnectionContext, with each getter and setter forwarding
 * directly to the matching method of the wrapped connection. No method here calls checkConnection
 * or validates its argument, so any rule about when a value may change, or which values are
 * accepted, is left to the connection.
 */
package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.async.internal.SecureConnectionContext;
import com.enterprisedt.net.ftp.ssl.SSLFTPCertificateStore;
import com.enterprisedt.net.ftp.ssl.SSLFTPCipherSuite;
import com.enterprisedt.net.ftp.ssl.SSLFTPSecurityMechanism;

public class AdvancedSSLSettings {
    /**
     * The context that all accessors delegate to; assigned once in the constructor.
     */
    private SecureConnectionContext connection;

    /**
     * Package-private, so only code in com.enterprisedt.net.ftp can create this wrapper; a null
     * connection makes every accessor throw NullPointerException.
     */
    AdvancedSSLSettings(SecureConnectionContext connection) {
        this.connection = connection;
    }

    /**
     * The validation certificate store has only a getter here; this class offers no setter to
     * replace it.
     */
    public SSLFTPCertificateStore getSSLServerValidationCertificates() {
        return connection.getSSLServerValidationCertificates();
    }

    public String getClientCertificatePath() {
        return connection.getClientCertificatePath();
    }

    public void setClientCertificatePath(String clientCertificatePath) {
        connection.setClientCertificatePath(clientCertificatePath);
    }

    public String getClientCertificatePassphrase() {
        return connection.getClientCertificatePassphrase();
    }

    public void setClientCertificatePassphrase(String clientCertificatePassword) {
        connection.setClientCertificatePassphrase(clientCertificatePassword);
    }

    public boolean isAllowBasicConstraintsNonCA() {
        return connection.isAllowBasicConstraintsNonCA();
    }

    public void setAllowBasicConstraintsNonCA(boolean value) {
        connection.setAllowBasicConstraintsNonCA(value);
    }

    public boolean isStartWithClearDataChannels() {
        return connection.isStartWithClearDataChannels();
    }

    public void setStartWithClearDataChannels(boolean startClearData) {
        connection.setStartWithClearDataChannels(startClearData);
    }

    public boolean isDisableSessionResumption() {
        return connection.isDisableSessionResumption();
    }

    public void setDisableSessionResumption(boolean value) {
        connection.setDisableSessionResumption(value);
    }

    public boolean isDisableWaitOnClose() {
        return connection.isDisableWaitOnClose();
    }

    public void setDisableWaitOnClose(boolean value) {
        connection.setDisableWaitOnClose(value);
    }

    public boolean isDisableSSLClosure() {
        return connection.isDisableSSLClosure();
    }

    public void setDisableSSLClosure(boolean disableSSLClosure) {
        connection.setDisableSSLClosure(disableSSLClosure);
    }

    public SSLFTPSecurityMechanism getSecurityMechanism() {
        return connection.getSecurityMechanism();
    }

    public void setSecurityMechanism(SSLFTPSecurityMechanism method) {
        connection.setSecurityMechanism(method);
    }

    public SSLFTPCipherSuite[] getEnabledCipherSuites() {
        return connection.getEnabledCipherSuites();
    }

    /**
     * The suites array reaches the connection unchanged, so a null or empty array is not rejected
     * at this level.
     */
    public void setEnabledCipherSuites(SSLFTPCipherSuite[] suites) {
        connection.setEnabledCipherSuites(suites);
    }

    public boolean isUseUnencryptedCommands() {
        return connection.isUseUnencryptedCommands();
    }

    public void setUseUnencryptedCommands(boolean value) {
        connection.setUseUnencryptedCommands(value);
    }

    public String[] getSSLServerCommonNames() {
        return connection.getSSLServerCommonNames();
    }

    /**
     * Like the cipher suites, the common-names array is forwarded as given, without null or empty
     * checks.
     */
    public void setSSLServerCommonNames(String[] commonNames) {
        connection.setSSLServerCommonNames(commonNames);
    }
}
