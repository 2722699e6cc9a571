package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.j2ssh.SshClient;
import com.enterprisedt.net.j2ssh.TestSshServer;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import static org.junit.jupiter.api.Assertions.*;

/** Host keys are checked against a known_hosts file through the SSH stack's host key verification. */
class SSHFTPValidatorTest {
    @TempDir
    static Path dir;
    static TestSshServer server;
    static PublicKey serverKey;

    @BeforeAll
    static void start() throws Exception {
        server = new TestSshServer(dir);
        // The first key the generating provider loads is taken as the key the server presents.
        serverKey = server.sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * The line is built in memory: the host, a space, then the key as SSHFTPPublicKey writes it in
     * OpenSSH format. Each call writes a new temp file, so validators never share entries.
     */
    private static SSHFTPValidator validatorKnowing(PublicKey key) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        line.write("127.0.0.1 ".getBytes());
        new SSHFTPPublicKey(new SshPublicKey(key)).write(line, SSHFTPPublicKey.OPENSSH_FORMAT);
        Path knownHosts = Files.createTempFile(dir, "known_hosts", "");
        Files.write(knownHosts, line.toByteArray());
        SSHFTPValidator validator = new SSHFTPValidator();
        validator.loadKnownHosts(knownHosts.toString());
        return validator;
    }

    @Test
    void theServersKeyIsAcceptedAndAnotherIsNot() throws Exception {
        SSHFTPValidator knows = validatorKnowing(serverKey);
        SshClient ssh = server.connect(knows.getVerification(), "secret");
        assertTrue(ssh.isConnected());
        // After a successful connect the validator reports the key it saw, and its fingerprint
        // must equal the server's.
        assertEquals(new SshPublicKey(serverKey).getFingerprint(), knows.getHostPublicKey().getFingerprint());
        ssh.disconnect();

        KeyPairGenerator gen = KeyPairGenerator.getInstance(serverKey.getAlgorithm());
        // The new key has the same algorithm as the server's, sized 2048 for RSA and 256
        // otherwise, so only the key itself differs; the connect must then fail with an
        // IOException.
        gen.initialize(serverKey.getAlgorithm().equals("RSA") ? 2048 : 256);
        SSHFTPValidator other = validatorKnowing(gen.generateKeyPair().getPublic());
        assertThrows(IOException.class, () -> server.connect(other.getVerification(), "secret"));
    }
}
