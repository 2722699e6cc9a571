// Stand-in for the SSH stack's public key, over a JDK key read and written by Apache MINA SSHD.
package com.enterprisedt.net.j2ssh.transport.publickey;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;

import java.security.PublicKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Arrays;

public class SshPublicKey {
    private final PublicKey key;

    public SshPublicKey(PublicKey key) {
        this.key = key;
    }

    /** A key from its SSH encoding (as in known_hosts and public key files). */
    public static SshPublicKey fromEncoded(byte[] encoded) throws InvalidSshKeyException {
        try {
            return new SshPublicKey(new ByteArrayBuffer(encoded).getRawPublicKey());
        }
        catch (Exception ex) {
            throw new InvalidSshKeyException("Unreadable public key: " + ex.getMessage());
        }
    }

    /** The SSH name of the key type, e.g. "ssh-rsa" or "ssh-ed25519". */
    public String getAlgorithmName() {
        return KeyUtils.getKeyType(key);
    }

    public int getBitLength() {
        if (key instanceof RSAKey)
            return ((RSAKey) key).getModulus().bitLength();
        if (key instanceof DSAKey)
            return ((DSAKey) key).getParams().getP().bitLength();
        if (key instanceof ECKey)
            return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
        return 256;
    }

    /** The key in SSH encoding. */
    public byte[] getEncoded() {
        ByteArrayBuffer b = new ByteArrayBuffer();
        b.putRawPublicKey(key);
        return b.getCompactData();
    }

    /** The key's SHA-256 fingerprint, "SHA256:..." */
    public String getFingerprint() {
        return KeyUtils.getFingerPrint(key);
    }

    public boolean equals(Object o) {
        return o instanceof SshPublicKey && Arrays.equals(getEncoded(), ((SshPublicKey) o).getEncoded());
    }

    public int hashCode() {
        return Arrays.hashCode(getEncoded());
    }
}
