// Stand-in for the SSH stack's private key file (PEM or OpenSSH form, read by Apache MINA SSHD).
package com.enterprisedt.net.j2ssh.transport.publickey;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.util.Iterator;

public class SshPrivateKeyFile {
    private final byte[] data;

    private SshPrivateKeyFile(byte[] data) {
        this.data = data;
    }

    public static SshPrivateKeyFile parse(InputStream in) throws IOException {
        return new SshPrivateKeyFile(in.readAllBytes());
    }

    /** True if reading the key asks for a passphrase. */
    public boolean isPassphraseProtected() {
        boolean[] asked = {false};
        try {
            load((session, resource, index) -> {
                asked[0] = true;
                return null;
            });
        }
        catch (Exception ex) {
            // asked or not, the answer stands
        }
        return asked[0];
    }

    public SshPrivateKey toPrivateKey(String passphrase) throws IOException {
        try {
            return new SshPrivateKey(load(FilePasswordProvider.of(passphrase)));
        }
        catch (IOException ex) {
            throw new InvalidSshKeyException("Unreadable private key: " + ex.getMessage());
        }
        catch (Exception ex) {
            throw new InvalidSshKeyException("Unreadable private key: " + ex);
        }
    }

    private KeyPair load(FilePasswordProvider passwords) throws Exception {
        Iterable<KeyPair> keys = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("private key"),
                new ByteArrayInputStream(data), passwords);
        Iterator<KeyPair> i = keys == null ? null : keys.iterator();
        if (i == null || !i.hasNext())
            throw new InvalidSshKeyException("No key in private key file");
        return i.next();
    }

    public String toString() {
        return "private key file";
    }
}
