// Stand-in for the SSH stack's public key file: OpenSSH ("type base64 comment") or SECSH ("---- BEGIN SSH2 PUBLIC KEY ----") form.
package com.enterprisedt.net.j2ssh.transport.publickey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SshPublicKeyFile {
    private final byte[] encoded;

    private SshPublicKeyFile(byte[] encoded) {
        this.encoded = encoded;
    }

    public static SshPublicKeyFile parse(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return parse(in);
        }
    }

    public static SshPublicKeyFile parse(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
        try {
            if (text.startsWith("---- BEGIN SSH2 PUBLIC KEY ----")) {
                StringBuilder b64 = new StringBuilder();
                boolean header = false;
                for (String line : text.split("\\r?\\n")) {
                    if (line.startsWith("----"))
                        continue;
                    if (header || line.indexOf(':') > 0) {
                        header = line.endsWith("\\");
                        continue;
                    }
                    b64.append(line.trim());
                }
                return new SshPublicKeyFile(Base64.getDecoder().decode(b64.toString()));
            }
            String[] f = text.split("\\s+");
            if (f.length < 2)
                throw new InvalidSshKeyException("Not a public key file");
            return new SshPublicKeyFile(Base64.getDecoder().decode(f[1]));
        }
        catch (IllegalArgumentException ex) {
            throw new InvalidSshKeyException("Not a public key file: " + ex.getMessage());
        }
    }

    public SshPublicKey toPublicKey() throws InvalidSshKeyException {
        return SshPublicKey.fromEncoded(encoded);
    }
}
