/*
 * Holds a proxy's host, port, user name and password in mutable fields that are set and read
 * through plain accessors, with no validation or connection made here.
 */
package com.enterprisedt.net.ftp;

/**
 * Address and credentials of a proxy.
 */
public class ProxyParameters {

    private String proxyHost;
    /**
     * Stays 0, and the other fields null, until a setter is called.
     */
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;

    public String getProxyHost() { return proxyHost; }
    public void setProxyHost(String proxyHost) { this.proxyHost = proxyHost; }
    public int getProxyPort() { return proxyPort; }
    public void setProxyPort(int proxyPort) { this.proxyPort = proxyPort; }
    public String getProxyUsername() { return proxyUsername; }
    public void setProxyUsername(String proxyUsername) { this.proxyUsername = proxyUsername; }
    public String getProxyPassword() { return proxyPassword; }
    public void setProxyPassword(String proxyPassword) { this.proxyPassword = proxyPassword; }
}
