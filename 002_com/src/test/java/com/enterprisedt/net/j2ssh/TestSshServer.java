/*
 * Runs an Apache SSHD server with the SFTP subsystem for tests. Every session is rooted at the
 * given directory, and the host key is made by SimpleGeneratorHostKeyProvider. connect builds
 * connection properties for the bound port, connects with the given host key verification, then
 * password-authenticates as "user". The result of authenticate is not returned, so a caller gets a
 * connected client even with a wrong password.
 */
package com.enterprisedt.net.j2ssh;

import com.enterprisedt.net.j2ssh.authentication.PasswordAuthenticationClient;
import com.enterprisedt.net.j2ssh.configuration.SshConnectionProperties;
import com.enterprisedt.net.j2ssh.transport.HostKeyVerification;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;

/** In-JVM SFTP server on 127.0.0.1 (random port) serving a directory; user "user", password "secret". */
public class TestSshServer implements AutoCloseable {
    public final SshServer sshd = SshServer.setUpDefaultServer();

    public TestSshServer(Path root) throws IOException {
        sshd.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port; port() reads the bound port after start.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only the exact pair "user" and "secret" is accepted.
        sshd.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.start();
    }

    public int port() {
        return sshd.getPort();
    }

    /** A connected, password-authenticated client; the host key is checked by the given verification. */
    public SshClient connect(HostKeyVerification verification, String password) throws IOException {
        SshConnectionProperties props = new SshConnectionProperties();
        props.setHost("127.0.0.1");
        props.setPort(port());
        SshClient ssh = new SshClient();
        // The 20000 ms socket timeout keeps a stalled exchange from hanging a test.
        ssh.setSocketTimeout(20000);
        ssh.connect(props, null, verification);
        PasswordAuthenticationClient auth = new PasswordAuthenticationClient();
        auth.setUsername("user");
        auth.setPassword(password);
        ssh.authenticate(auth);
        return ssh;
    }

    public void close() throws IOException {
        // stop(true) asks the server to stop immediately rather than gracefully.
        sshd.stop(true);
    }
}
