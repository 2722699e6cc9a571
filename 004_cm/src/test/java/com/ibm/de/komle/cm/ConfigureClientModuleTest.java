/*
 * Runs ConfigureClientModule as its own java process in a temporary working folder that holds
 * empty conf and logs folders. It checks exit codes, the error log and that no secrets file is
 * created. settings supplies a complete argument list, and run starts the child JVM with the test
 * classpath, waits up to 60 seconds and sends all its output to out.txt in that folder.
 */
package com.ibm.de.komle.cm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ConfigureClientModule from the command line, in a child JVM, in a folder with conf/ and logs/. */
class ConfigureClientModuleTest {

	/**
	 * The card number is passed as the ICCSN argument and also names the secrets file
	 * conf/<ICCSN>.sec, which must stay absent.
	 */
	static final String ICCSN = "80276001011699900861";

	@TempDir
	Path dir;

	/**
	 * Runs before each test so the child finds conf and logs in its working directory; the test
	 * later reads logs/fehler.log.
	 */
	@BeforeEach
	void folders() throws Exception {
		Files.createDirectories(dir.resolve("conf"));
		Files.createDirectories(dir.resolve("logs"));
	}

	/** All that the command line needs, with the Konnektor at the given URL. */
	static List<String> settings(String konnektorUri) {
		// Returned as a mutable ArrayList so a caller can add or change arguments before running.
		return new ArrayList<>(Arrays.asList("KONNEKTOR_URI=" + konnektorUri, "TLS_AUTH_KONNEKTOR=none",
				"LDAP_URL=ldaps://127.0.0.1:1636", "NTP_SERVER_ADDRESS=127.0.0.1",
				"SMTP_KEYFILE_CLIENT=smtp-client.p12", "SMTP_KEYFILE_SERVER=smtp-server.p12",
				"POP3_KEYFILE_CLIENT=pop3-client.p12", "POP3_KEYFILE_SERVER=pop3-server.p12",
				"SMTP_KEYPIN_CLIENT=pin1", "SMTP_KEYPIN_SERVER=pin2", "POP3_KEYPIN_CLIENT=pin1", "POP3_KEYPIN_SERVER=pin2",
				"MANDANT_ID=m", "CLIENTSYSTEM_ID=c", "WORKPLACE_ID=w", "ICCSN=" + ICCSN));
	}

	static int run(Path dir, Class<?> main, List<String> args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(args);
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(new File(dir.toFile(), "out.txt")).start();
		// Fails if the child has not ended within 60 seconds. Only after that is exitValue read,
		// which would throw on a process still running.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return p.exitValue();
	}

	@Test
	void wrongUrlOrUnreachableKonnektorEndsWithItsCode() throws Exception {
		// An http URL is refused with code 4 before any connection is attempted.
		assertEquals(4, run(dir, ConfigureClientModule.class, settings("http://127.0.0.1:1/connector.sds")),
				"a Konnektor URL that is not https");

		int port;
		// Binding port 0 lets the OS pick a free port, and closing it at once leaves nothing
		// listening there. The child's connection is then refused, it ends with 6, and the log
		// names that host and port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertEquals(6, run(dir, ConfigureClientModule.class, settings("https://127.0.0.1:" + port + "/connector.sds")),
				"no Konnektor there");
		assertTrue(Files.readString(dir.resolve("logs/fehler.log")).contains("error while saving configuration: Connect to 127.0.0.1:" + port));
		assertFalse(Files.exists(dir.resolve("conf/" + ICCSN + ".sec")), "no secrets without the card");
	}
}
