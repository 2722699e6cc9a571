// Stand-in for the SSH stack's choice of public key file format.
package com.enterprisedt.net.j2ssh.transport.publickey;

public class SshPublicKeyFormatFactory {
    /** "OpenSSH-PublicKey" or "SECSH-PublicKey-Base64Encoded". */
    public static SshPublicKeyFormat newInstance(String type) throws InvalidSshKeyException {
        if ("OpenSSH-PublicKey".equals(type))
            return new SshPublicKeyFormat(false);
        if ("SECSH-PublicKey-Base64Encoded".equals(type))
            return new SshPublicKeyFormat(true);
        throw new InvalidSshKeyException("Unknown public key format " + type);
    }
}
