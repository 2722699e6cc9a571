/*
 * Starts ClientModule and ConfigureClientModule in separate JVMs with the test classpath, in a
 * temporary working folder, and checks the exit code each returns for missing or malformed
 * settings. run builds the java command from java.home, sends stdout and stderr to out.txt in the
 * folder and waits up to 60 seconds.
 */
package com.ibm.de.komle.cm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the two programs in a child JVM, as from the command line, and checks their exit codes. */
class StartTest {

	@TempDir
	Path dir;

	private int run(Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(new File(dir.toFile(), "out.txt")).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return p.exitValue();
	}

	@Test
	void clientModuleExitsOnMissingOrWrongSettings() throws Exception {
		// Only this test creates logs and conf; the other test runs in its own fresh folder
		// without them.
		Files.createDirectories(dir.resolve("logs"));
		Files.createDirectories(dir.resolve("conf"));
		// With no arguments, ClientModule ends with 4 for the missing Konnektor URI, but it has
		// already written logs/cm.version before exiting.
		assertEquals(4, run(ClientModule.class), "no KONNEKTOR_URI");
		assertTrue(Files.readString(dir.resolve("logs/cm.version")).startsWith("version=10.0.2-7"));
		// An argument with no '=' and no value gives exit code 2.
		assertEquals(2, run(ClientModule.class, "PORT_SMTP"), "a parameter without value");
		// all plaintext settings there, but no secrets and no secrets file
		assertEquals(3, run(ClientModule.class, "KONNEKTOR_URI=https://127.0.0.1:1/connector.sds", "LDAP_URL=ldaps://127.0.0.1:1",
				"TLS_AUTH_KONNEKTOR=none", "SMTP_KEYFILE_CLIENT=a.p12", "SMTP_KEYFILE_SERVER=b.p12", "POP3_KEYFILE_CLIENT=c.p12",
				"POP3_KEYFILE_SERVER=d.p12", "NTP_SERVER_ADDRESS=127.0.0.1"));
	}

	@Test
	void configureClientModuleExitsOnMissingSettings() throws Exception {
		// No arguments give 7, while identity settings without plaintext settings give 3, so the
		// identity check runs before the plaintext check.
		assertEquals(7, run(ConfigureClientModule.class), "no mandant, client system, workplace and card");
		assertEquals(3, run(ConfigureClientModule.class, "MANDANT_ID=m", "CLIENTSYSTEM_ID=c", "WORKPLACE_ID=w",
				"ICCSN=80276001011699900861"), "no plaintext settings");
	}
}
