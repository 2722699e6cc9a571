package ssh;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.server.subsystem.SubsystemFactory;
import org.apache.sshd.sftp.SftpModuleProperties;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/** An in-JVM SSH server on 127.0.0.1:22 (the port the client uses) with exec, SFTP and a subsystem that exits with 5. */
public class TestServer implements AutoCloseable {
	/**
	 * These are the only credentials the password authenticator accepts, and the public-key check
	 * also requires USER as the login name.
	 */
	public static final String HOST = "127.0.0.1", USER = "tester", PASSWORD = "secret";

	private final SshServer sshd = SshServer.setUpDefaultServer();

	/**
	 * Probes by binding port 22 on HOST itself. The probe socket closes at once, so true leaves
	 * the port free for the server. Any failed bind gives false, whether the port is taken or the
	 * process may not bind it.
	 */
	public static boolean port22Free() {
		try (ServerSocket s = new ServerSocket(22, 1, InetAddress.getByName(HOST))) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Serves the files under root in the given SFTP version; key, when given, is the one public key let in. */
	public TestServer(Path root, PublicKey key, int sftpVersion) throws IOException {
		// No key file path is set, so the provider creates the RSA host key itself instead of
		// loading one.
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
		hostKey.setAlgorithm("RSA");
		sshd.setKeyPairProvider(hostKey);
		sshd.setHost(HOST);
		sshd.setPort(22);
		sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
		// Public-key login needs a non-null key from the constructor. With null, every offered key
		// is refused; otherwise the offered key must have a byte-identical encoded form.
		sshd.setPublickeyAuthenticator((user, offered, session) -> USER.equals(user) && key != null
				&& Arrays.equals(key.getEncoded(), offered.getEncoded()));
		// The client's whole command string becomes the single argument of sh -c, so pipes and
		// redirections in it behave as in a shell.
		sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
		// Besides standard SFTP, the "exit5" subsystem starts a shell that ends at once with
		// status 5, so clients can test how they handle a failing subsystem.
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory(), new SubsystemFactory() {
			@Override
			public String getName() {
				return "exit5";
			}

			@Override
			public Command createSubsystem(ChannelSession channel) throws IOException {
				return new ProcessShellFactory("exit 5", "/bin/sh", "-c", "exit 5").createShell(channel);
			}
		}));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		// The SFTP version is stored as a server property before start, so the SFTP subsystem
		// applies it to each session.
		SftpModuleProperties.SFTP_VERSION.set(sshd, sftpVersion);
		sshd.start();
	}

	@Override
	public void close() throws IOException {
		// Passing true stops the server immediately instead of waiting for open sessions to close.
		sshd.stop(true);
	}
}
