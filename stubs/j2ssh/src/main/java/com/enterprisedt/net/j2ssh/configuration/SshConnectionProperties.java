// Stand-in for the SSH stack's connection settings.
package com.enterprisedt.net.j2ssh.configuration;

public class SshConnectionProperties {
    private String host;
    private int port = 22;
    private boolean rekeyEnabled = true;

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public boolean isRekeyEnabled() { return rekeyEnabled; }
    public void setRekeyEnabled(boolean rekeyEnabled) { this.rekeyEnabled = rekeyEnabled; }
}
