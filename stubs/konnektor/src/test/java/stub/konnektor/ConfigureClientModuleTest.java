/*
 * Runs ConfigureClientModule in separate JVMs that share this test's classpath, with a temporary
 * folder as the working directory and all output going to out.txt. An ICCSN that none of the
 * server's cards has must end with exit code 7. The second card's ICCSN must end with 0, write
 * cm-config.properties and a .sec file whose PINs are stored only encrypted. ClientModule is then
 * started with no arguments, its management port is polled until /status answers "OK", and /stop
 * ends it.
 */
package stub.konnektor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** ConfigureClientModule from the command line against the Konnektor stand-in, then ClientModule from what it wrote. */
class ConfigureClientModuleTest {

	@Test
	void commandLineWritesConfigurationAndSecretsThatClientModuleStartsFrom() throws Exception {
		Path work = Files.createTempDirectory(Paths.get(""), "configure");
		KonnektorStandIn konnektor = new KonnektorStandIn(0, work.resolve("konnektor").toFile());
		Process cm = null;
		try {
			String iccsn = konnektor.getKeys().cards().get(1).iccsn;
			String p12 = work.resolve("konnektor/server.p12").toAbsolutePath().toString();
			int mgmtPort = freePort();
			Path dir = work.resolve("cm");
			Files.createDirectories(dir.resolve("conf"));
			Files.createDirectories(dir.resolve("logs"));

			List<String> settings = List.of("KONNEKTOR_URI=https://127.0.0.1:" + konnektor.getPort() + "/connector.sds", "TLS_AUTH_KONNEKTOR=none",
					"LDAP_URL=ldaps://127.0.0.1:" + freePort(), "NTP_SERVER_ADDRESS=127.0.0.1:" + freePort(),
					"PORT_SMTP=" + freePort(), "PORT_POP3=" + freePort(), "PORT_MGMT=" + mgmtPort,
					"SMTP_KEYFILE_CLIENT=" + p12, "SMTP_KEYFILE_SERVER=" + p12, "POP3_KEYFILE_CLIENT=" + p12, "POP3_KEYFILE_SERVER=" + p12,
					"SMTP_KEYPIN_CLIENT=" + CardKeys.PIN, "SMTP_KEYPIN_SERVER=" + CardKeys.PIN,
					"POP3_KEYPIN_CLIENT=" + CardKeys.PIN, "POP3_KEYPIN_SERVER=" + CardKeys.PIN,
					"MANDANT_ID=m", "CLIENTSYSTEM_ID=c", "WORKPLACE_ID=w");

			Process configure = java(dir, "com.ibm.de.komle.cm.ConfigureClientModule", settings, "ICCSN=80276883110000000999");
			assertTrue(configure.waitFor(60, TimeUnit.SECONDS));
			assertEquals(7, configure.exitValue(), "no card of that ICCSN: " + output(dir));

			configure = java(dir, "com.ibm.de.komle.cm.ConfigureClientModule", settings, "ICCSN=" + iccsn);
			assertTrue(configure.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, configure.exitValue(), output(dir));

			Properties config = load(dir.resolve("conf/cm-config.properties"));
			assertEquals("none", config.getProperty("TLS_AUTH_KONNEKTOR"));
			assertEquals(p12, config.getProperty("POP3_KEYFILE_SERVER"));
			String secrets = Files.readString(dir.resolve("conf/" + iccsn + ".sec"), StandardCharsets.ISO_8859_1);
			assertFalse(secrets.contains(CardKeys.PIN), secrets);
			assertTrue(load(dir.resolve("conf/" + iccsn + ".sec")).getProperty("SMTP_KEYPIN_CLIENT").startsWith("ENC("), secrets);

			// no settings: all from conf/, the PINs decrypted by the card
			cm = java(dir, "com.ibm.de.komle.cm.ClientModule", List.of());
			long end = System.currentTimeMillis() + 60000;
			while (!"OK".equals(get(mgmtPort, "/status"))) {
				assertTrue(cm.isAlive() && System.currentTimeMillis() < end, () -> "ClientModule did not start: " + output(dir));
				Thread.sleep(200);
			}
			get(mgmtPort, "/stop");
			assertTrue(cm.waitFor(20, TimeUnit.SECONDS));
		} finally {
			if (cm != null) {
				cm.destroyForcibly();
			}
			konnektor.stop();
		}
	}

	static Process java(Path dir, String main, List<String> settings, String... more) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), main));
		cmd.addAll(settings);
		cmd.addAll(List.of(more));
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(new File(dir.toFile(), "out.txt")).start();
	}

	static String output(Path dir) {
		try {
			return Files.readString(dir.resolve("out.txt"));
		} catch (Exception e) {
			return e.toString();
		}
	}

	static Properties load(Path file) throws Exception {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			p.load(in);
		}
		return p;
	}

	static String get(int port, String path) {
		try (InputStream in = new URL("http://127.0.0.1:" + port + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			return null;
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
