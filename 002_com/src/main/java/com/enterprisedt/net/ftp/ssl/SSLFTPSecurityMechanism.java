package com.enterprisedt.net.ftp.ssl;

/**
 * The security mechanism that an explicit FTPS connection asks for with the AUTH command.
 */
public class SSLFTPSecurityMechanism {

    public static final SSLFTPSecurityMechanism TLS = new SSLFTPSecurityMechanism(SSLFTPClient.AUTH_TLS);

    public static final SSLFTPSecurityMechanism TLS_C = new SSLFTPSecurityMechanism(SSLFTPClient.AUTH_TLS_C);

    public static final SSLFTPSecurityMechanism SSL = new SSLFTPSecurityMechanism(SSLFTPClient.AUTH_SSL);

    private String name;

    /**
     * Private, so the three constants are the only instances and can be compared with ==.
     */
    private SSLFTPSecurityMechanism(String name) {
        this.name = name;
    }

    /**
     * @return the argument of the AUTH command
     */
    public String toString() {
        return name;
    }
}
