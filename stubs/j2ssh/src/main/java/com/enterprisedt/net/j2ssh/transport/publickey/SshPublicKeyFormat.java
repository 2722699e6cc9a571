// Stand-in for the SSH stack's writer of public key files.
package com.enterprisedt.net.j2ssh.transport.publickey;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Writes an SSH-encoded public key as an OpenSSH line or as a SECSH (RFC 4716) block. */
public class SshPublicKeyFormat {
    private final boolean secsh;

    SshPublicKeyFormat(boolean secsh) {
        this.secsh = secsh;
    }

    public byte[] formatKey(byte[] encoded) {
        String b64 = Base64.getEncoder().encodeToString(encoded);
        String text;
        if (secsh) {
            StringBuilder s = new StringBuilder("---- BEGIN SSH2 PUBLIC KEY ----\n");
            for (int i = 0; i < b64.length(); i += 70)
                s.append(b64, i, Math.min(b64.length(), i + 70)).append('\n');
            text = s.append("---- END SSH2 PUBLIC KEY ----\n").toString();
        }
        else {
            int len = ((encoded[0] & 0xFF) << 24) | ((encoded[1] & 0xFF) << 16) | ((encoded[2] & 0xFF) << 8) | (encoded[3] & 0xFF);
            text = new String(encoded, 4, len, StandardCharsets.US_ASCII) + " " + b64 + "\n";
        }
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
