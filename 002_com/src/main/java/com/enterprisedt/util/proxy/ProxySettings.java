/*
 * Mutable holder for the proxy type, host, port and credentials. It is filled through public
 * setters and read by the package's socket factory and proxy server socket. A default instance, or
 * one set to NO_PROXY, makes isDirect true.
 */
package com.enterprisedt.util.proxy;

/**
 * Where and how to reach a proxy; NO_PROXY (the default) means direct connections.
 */
public class ProxySettings {

    /**
     * Defaults to NO_PROXY, so address and port are ignored until a proxy type is chosen.
     */
    private ProxyType proxyType = ProxyType.NO_PROXY;
    private String proxyAddress;
    private int proxyPort;
    private String proxyUserName;
    private String proxyPassword;

    public ProxyType getProxyType() {
        return proxyType;
    }

    public void setProxyType(ProxyType proxyType) {
        this.proxyType = proxyType;
    }

    public void setProxyAddress(String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    String getProxyAddress() {
        return proxyAddress;
    }

    int getProxyPort() {
        return proxyPort;
    }

    String getProxyUserName() {
        return proxyUserName;
    }

    String getProxyPassword() {
        return proxyPassword;
    }

    /**
     * Identity comparison is enough because ProxyType's private constructor limits it to its fixed
     * constants.
     */
    boolean isDirect() {
        return proxyType == ProxyType.NO_PROXY;
    }
}
