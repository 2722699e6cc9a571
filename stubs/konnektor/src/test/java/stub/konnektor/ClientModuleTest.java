package stub.konnektor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.cms.CMSAuthEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JceKeyTransAuthEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

/**
 * ClientModule, started from its main in a child JVM, between a mail client (this test), the upstream mail servers
 * (GreenMail SMTPS and POP3S), the directory (in-memory LDAPS), an NTP responder and the Konnektor stand-in, all on
 * 127.0.0.1.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientModuleTest {

	static final String ARZT = "arzt@praxis-a.test", BEISPIEL = "beispiel@praxis-b.test", EMPFANG = "empfang@praxis-b.test",
			OHNE = "ohne@praxis-c.test", VERTRETUNG = "vertretung@praxis-a.test", KOLLEGE = "kollege@praxis-b.test",
			ANNAHME = "annahme@praxis-b.test", PW = "geheim";
	static final long NTP_AHEAD = 10500;

	static Path work;
	static File keyDir;
	static KonnektorStandIn konnektor;
	static int konnektorPort;
	static GreenMail mail;
	static InMemoryDirectoryServer ldap;
	static DatagramSocket ntp;
	static Process cm;
	static Path cmDir;
	static int smtpPort, pop3Port, mgmtPort;
	static SSLContext client;

	@BeforeAll
	static void start() throws Exception {
		work = Files.createTempDirectory(Paths.get(""), "cm");
		keyDir = work.resolve("konnektor").toFile();
		konnektor = new KonnektorStandIn(0, keyDir);
		konnektorPort = konnektor.getPort();
		String p12 = new File(keyDir, "server.p12").getAbsolutePath();

		System.setProperty("greenmail.tls.keystore.file", p12);
		System.setProperty("greenmail.tls.keystore.password", CardKeys.PIN);
		System.setProperty("greenmail.tls.key.password", CardKeys.PIN);
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort(),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3S).dynamicPort() });
		mail.start();
		for (String user : new String[] { ARZT, BEISPIEL, EMPFANG, VERTRETUNG, KOLLEGE, ANNAHME }) {
			mail.setUser(user, user, PW);
		}

		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=vzd");
		// With the schema set to null, the directory checks no entry against a schema. The person
		// entries below are accepted with mail and userCertificate;binary and without sn or a cn
		// attribute. A directory with a standard schema would refuse them.
		cfg.setSchema(null);
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(p12, CardKeys.PIN.toCharArray(), "PKCS12", null), null);
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), freePort(),
				ssl.createSSLServerSocketFactory(), null));
		ldap = new InMemoryDirectoryServer(cfg);
		ldap.add(new Entry("dc=vzd", new Attribute("objectClass", "domain"), new Attribute("dc", "vzd")));
		List<CardKeys.Card> cards = konnektor.getKeys().cards();
		String[][] entries = { { ARZT, "0" }, { BEISPIEL, "1" }, { EMPFANG, "1" }, { VERTRETUNG, "0" }, { KOLLEGE, "1" }, { ANNAHME, "1" } };
		for (String[] e : entries) {
			ldap.add(new Entry("cn=" + e[0] + ",dc=vzd", new Attribute("objectClass", "person"), new Attribute("mail", e[0]),
					new Attribute("userCertificate;binary", cards.get(Integer.parseInt(e[1])).encCert.getEncoded())));
		}
		ldap.startListening();

		ntp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread responder = new Thread(ClientModuleTest::answerNtp);
		responder.setDaemon(true);
		responder.start();

		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", konnektor.getKeys().cert("ca"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trust);
		client = SSLContext.getInstance("TLSv1.2");
		client.init(null, tmf.getTrustManagers(), null);

		smtpPort = freePort();
		pop3Port = freePort();
		mgmtPort = freePort();
		cmDir = work.resolve("cm");
		cm = clientModule(cmDir, "KONNEKTOR_URI=https://127.0.0.1:" + konnektorPort + "/connector.sds",
				"LDAP_URL=ldaps://127.0.0.1:" + ldap.getListenPort(), "NTP_SERVER_ADDRESS=127.0.0.1:" + ntp.getLocalPort());
		long end = System.currentTimeMillis() + 60000;
		while (!"OK".equals(get("/status"))) {
			assertTrue(cm.isAlive() && System.currentTimeMillis() < end, () -> "ClientModule did not start: " + output(cmDir));
			Thread.sleep(200);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		if (cm != null) {
			cm.destroyForcibly();
		}
		mail.stop();
		ldap.shutDown(true);
		ntp.close();
		konnektor.stop();
	}

	/** The mail goes upstream signed and encrypted for the recipient and the sender; a recipient without certificate is named in a notice. */
	@Test
	void smtpSendSignsAndEncrypts() throws Exception {
		send(ARZT, "Befund", BEISPIEL, OHNE);

		MimeMessage sent = received(BEISPIEL, "KOM-LE-Nachricht");
		assertArrayEquals(new String[] { "1.0" }, sent.getHeader("X-KOM-LE-Version"));
		assertTrue(sent.getContentType().startsWith("application/pkcs7-mime"), sent.getContentType());
		assertEquals(List.of(new InternetAddress(BEISPIEL)), Arrays.asList(sent.getAllRecipients()));
		for (CardKeys.Card card : konnektor.getKeys().cards()) {
			String inner = new String(signedContent(sent, card), StandardCharsets.UTF_8);
			assertTrue(inner.startsWith("Content-Type: message/rfc822\r\n\r\n"), inner);
			assertTrue(inner.contains("Subject: Befund"), inner);
		}

		MimeMessage notice = received(ARZT, "Fehlerbenachrichtigung");
		assertTrue(((String) notice.getContent()).contains(OHNE), (String) notice.getContent());
	}

	/** One session sends two mails, each as written: a base64 body, and a line that starts with a dot. */
	@Test
	void oneSessionSendsTwoMailsAsWritten() throws Exception {
		Session session = smtpSession();
		MimeMessage base64 = message(session, ARZT, "Base64-Befund", "Der Befund liegt vor.", KOLLEGE);
		base64.setHeader("Content-Transfer-Encoding", "base64");
		send(ARZT, base64, message(session, ARZT, "Punkt-Befund", "Der Befund liegt vor.\r\n.Punkt am Zeilenanfang", KOLLEGE));

		Map<String, String> texts = new HashMap<>();
		for (long end = System.currentTimeMillis() + 10000; texts.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(100)) {
			for (MimeMessage sent : mail.getReceivedMessages()) {
				if ("KOM-LE-Nachricht".equals(sent.getSubject()) && Arrays.asList(sent.getAllRecipients()).contains(new InternetAddress(KOLLEGE))) {
					byte[] signed = signedContent(sent, konnektor.getKeys().cards().get(1));
					MimeMessage inner = (MimeMessage) new MimeMessage(session, new ByteArrayInputStream(signed)).getContent();
					if (inner.getSubject().endsWith("-Befund")) {
						texts.put(inner.getSubject(), ((String) inner.getContent()).stripTrailing());
					}
				}
			}
		}
		assertEquals("Der Befund liegt vor.", texts.get("Base64-Befund"));
		assertEquals("Der Befund liegt vor.\r\n.Punkt am Zeilenanfang", texts.get("Punkt-Befund"));
	}

	/** A mail without Date that forwards an ordinary mail goes upstream, and RETR gives it back with the forwarded mail. */
	@Test
	void forwardedMailWithoutDateGoesThroughWhole() throws Exception {
		Session session = smtpSession();
		MimeMessage m = new MimeMessage(session) {
			@Override
			protected void updateHeaders() throws MessagingException {
				super.updateHeaders();
				removeHeader("Date");
			}
		};
		m.setFrom(ARZT);
		m.setRecipients(MimeMessage.RecipientType.TO, ANNAHME);
		m.setSubject("Weitergeleitet");
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Siehe unten.", "UTF-8");
		MimeBodyPart forwarded = new MimeBodyPart();
		forwarded.setContent(message(session, BEISPIEL, "Termin", "Der Termin steht.", ARZT), "message/rfc822");
		m.setContent(new MimeMultipart(text, forwarded));
		send(ARZT, m);
		received(ANNAHME, "KOM-LE-Nachricht");

		MimeMultipart mp = (MimeMultipart) fetch(ANNAHME, 1).get(0).getContent();
		assertEquals("Termin", ((MimeMessage) mp.getBodyPart(1).getContent()).getSubject());
	}

	/** RETR gives the decrypted, verified mail with footer and report; a plain mail unchanged; an undecryptable one the substitute mail. */
	@Test
	void pop3FetchDecryptsAndVerifies() throws Exception {
		send(ARZT, "Laborwerte", EMPFANG);
		received(EMPFANG, "KOM-LE-Nachricht");
		Session session = Session.getInstance(new Properties());
		MimeMessage plain = new MimeMessage(session);
		plain.setFrom(BEISPIEL);
		plain.setRecipients(MimeMessage.RecipientType.TO, EMPFANG);
		plain.setSubject("Unverschlüsselt", "UTF-8");
		plain.setText("Eine gewöhnliche Mail.", "UTF-8");
		mail.getManagers().getUserManager().getUser(EMPFANG).deliver(plain);
		MimeMessage broken = new MimeMessage(session);
		broken.setFrom(BEISPIEL);
		broken.setRecipients(MimeMessage.RecipientType.TO, EMPFANG);
		broken.setSubject("KOM-LE-Nachricht");
		broken.setHeader("X-KOM-LE-Version", "1.0");
		broken.setContent(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x00 }, "application/pkcs7-mime; smime-type=authenticated-enveloped-data");
		mail.getManagers().getUserManager().getUser(EMPFANG).deliver(broken);

		List<MimeMessage> fetched = fetch(EMPFANG, 3);

		MimeMessage decrypted = fetched.get(0);
		assertEquals("Laborwerte", decrypted.getSubject());
		MimeMultipart mp = (MimeMultipart) decrypted.getContent();
		String text = ((String) mp.getBodyPart(0).getContent()).replace("\r\n", "\n");
		assertTrue(text.startsWith("Der Befund liegt vor."), text);
		assertTrue(text.contains("Die Nachricht wurde entschlüsselt.\nDie Signatur wurde erfolgreich geprüft."), text);
		assertEquals("Signaturpruefungsbericht.pdf", mp.getBodyPart(1).getFileName());
		assertTrue(new String(mp.getBodyPart(1).getInputStream().readNBytes(5), StandardCharsets.US_ASCII).equals("%PDF-"));

		assertEquals("Unverschlüsselt", fetched.get(1).getSubject());
		assertEquals("Eine gewöhnliche Mail.", ((String) fetched.get(1).getContent()).stripTrailing());

		assertEquals("Die Nachricht konnte nicht entschlüsselt werden", fetched.get(2).getSubject());
		MimeMultipart substitute = (MimeMultipart) fetched.get(2).getContent();
		assertTrue(substitute.getBodyPart(1).isMimeType("message/rfc822"));
	}

	/** Without the directory no recipient has a certificate: nothing goes upstream, the client gets 451. */
	@Test
	void ldapUnreachable() throws Exception {
		ldap.shutDown(false);
		try {
			MessagingException e = assertThrows(MessagingException.class, () -> send(VERTRETUNG, "Überweisung", "labor@praxis-b.test"));
			assertTrue(String.valueOf(e.getMessage()).startsWith("451"), e.getMessage());
			assertTrue(Files.readString(cmDir.resolve("logs/fehler.log")).contains("error in accessing LDAP server"));
		} finally {
			ldap.startListening();
		}
	}

	/** Three wrong PINs at the terminal block each card; no card signs, the client gets 451. */
	@Test
	@Order(Integer.MAX_VALUE - 1)
	void wrongPinAtTheTerminal() throws Exception {
		konnektor.stop();
		konnektor = new KonnektorStandIn(konnektorPort, keyDir);
		konnektor.setTerminalInput("654321");
		MessagingException e = assertThrows(MessagingException.class, () -> send(ARZT, "Rezept", BEISPIEL));
		assertTrue(String.valueOf(e.getMessage()).startsWith("451"), e.getMessage());
		for (CardKeys.Card card : konnektor.getKeys().cards()) {
			assertEquals(0, card.leftTries);
		}
	}

	/** /status answers OK, the NTP offset is in the log, /stop ends the program. */
	@Test
	@Order(Integer.MAX_VALUE)
	void restStatusNtpAndStop() throws Exception {
		assertEquals("OK", get("/status"));
		String ablauf = Files.readString(cmDir.resolve("logs/ablauf.log"));
		assertTrue(ablauf.contains("[-10] [<init>] [NTP updated -> -10]"), ablauf);
		assertEquals("OK", get("/stop"));
		assertTrue(cm.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, cm.exitValue());
	}

	/** A Konnektor that does not answer ends the start with 4. */
	@Test
	void konnektorUnreachable() throws Exception {
		Path dir = work.resolve("cm-no-konnektor");
		Process p = clientModule(dir, "KONNEKTOR_URI=https://127.0.0.1:" + freePort() + "/connector.sds",
				"LDAP_URL=ldaps://127.0.0.1:" + ldap.getListenPort(), "NTP_SERVER_ADDRESS=127.0.0.1:" + ntp.getLocalPort(),
				"PORT_SMTP=" + freePort(), "PORT_POP3=" + freePort(), "PORT_MGMT=" + freePort());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(4, p.exitValue(), output(dir));
		assertTrue(output(dir).contains("Failed to get a Konnektor object"), output(dir));
	}

	/** ClientModule's main in a child JVM in its own folder, with the test's key files and PINs. */
	static Process clientModule(Path dir, String... settings) throws Exception {
		Files.createDirectories(dir.resolve("conf"));
		Files.createDirectories(dir.resolve("logs"));
		String p12 = new File(keyDir, "server.p12").getAbsolutePath();
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "com.ibm.de.komle.cm.ClientModule",
				"PORT_SMTP=" + smtpPort, "PORT_POP3=" + pop3Port, "PORT_MGMT=" + mgmtPort, "TLS_AUTH_KONNEKTOR=none",
				"KONNEKTOR_CERTIFICATE=" + new File(keyDir, "konnektor.crt").getAbsolutePath(),
				"SMTP_KEYFILE_CLIENT=" + p12, "SMTP_KEYFILE_SERVER=" + p12, "POP3_KEYFILE_CLIENT=" + p12, "POP3_KEYFILE_SERVER=" + p12,
				"SMTP_KEYPIN_CLIENT=" + CardKeys.PIN, "SMTP_KEYPIN_SERVER=" + CardKeys.PIN,
				"POP3_KEYPIN_CLIENT=" + CardKeys.PIN, "POP3_KEYPIN_SERVER=" + CardKeys.PIN));
		cmd.addAll(List.of(settings));
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.txt").toFile()).start();
	}

	static String output(Path dir) {
		try {
			return Files.readString(dir.resolve("out.txt"));
		} catch (Exception e) {
			return e.toString();
		}
	}

	/** The client module's login: address, upstream server, mandant, client system, workplace. */
	static String login(String address, int upstreamPort) {
		return address + "#127.0.0.1:" + upstreamPort + "#Mandant1#Clientsystem1#Arbeitsplatz1";
	}

	static void send(String from, String subject, String... to) throws Exception {
		send(from, message(smtpSession(), from, subject, "Der Befund liegt vor.", to));
	}

	/** The mails go in one session of the client module's SMTP. */
	static void send(String from, MimeMessage... messages) throws Exception {
		try (Transport t = messages[0].getSession().getTransport("smtps")) {
			t.connect(login(from, mail.getSmtps().getPort()), PW);
			for (MimeMessage m : messages) {
				t.sendMessage(m, m.getAllRecipients());
			}
		}
	}

	static Session smtpSession() {
		Properties props = new Properties();
		props.put("mail.smtps.host", "127.0.0.1");
		props.put("mail.smtps.port", String.valueOf(smtpPort));
		props.put("mail.smtps.auth", "true");
		props.put("mail.smtps.timeout", "30000");
		props.put("mail.smtps.ssl.socketFactory", client.getSocketFactory());
		return Session.getInstance(props);
	}

	static MimeMessage message(Session session, String from, String subject, String text, String... to) throws Exception {
		MimeMessage m = new MimeMessage(session);
		m.setFrom(from);
		m.setRecipients(MimeMessage.RecipientType.TO, String.join(",", to));
		m.setSubject(subject, "UTF-8");
		m.setSentDate(new Date());
		m.setText(text, "UTF-8");
		return m;
	}

	/** What the mail that went upstream signs, as the card decrypts it: the pre-header and the sent mail. */
	static byte[] signedContent(MimeMessage sent, CardKeys.Card card) throws Exception {
		CMSAuthEnvelopedData env = new CMSAuthEnvelopedData(sent.getInputStream());
		byte[] part = env.getRecipientInfos().get(new JceKeyTransRecipientId(card.encCert))
				.getContent(new JceKeyTransAuthEnvelopedRecipient(card.encKey));
		CMSSignedData signed = new CMSSignedData(new MimeBodyPart(new ByteArrayInputStream(part)).getInputStream());
		return (byte[]) signed.getSignedContent().getContent();
	}

	/** The mail that reached the upstream server for the recipient, waited for up to 10 s. */
	static MimeMessage received(String to, String subject) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			for (MimeMessage m : mail.getReceivedMessages()) {
				if (subject.equals(m.getSubject()) && Arrays.asList(m.getAllRecipients()).contains(new InternetAddress(to))) {
					return m;
				}
			}
		}
		throw new AssertionError("no mail '" + subject + "' to " + to);
	}

	/** POP3 through the client module: RETR of the first n mails, raw as the client gets them. */
	static List<MimeMessage> fetch(String user, int n) throws Exception {
		List<MimeMessage> res = new ArrayList<>();
		try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", pop3Port)) {
			s.setSoTimeout(30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			assertTrue(in.readLine().startsWith("+OK"));
			for (String cmd : new String[] { "USER " + login(user, mail.getPop3s().getPort()), "PASS " + PW }) {
				out.write((cmd + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				String reply = in.readLine();
				assertTrue(reply.startsWith("+OK"), reply);
			}
			for (int i = 1; i <= n; i++) {
				out.write(("RETR " + i + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				String reply = in.readLine();
				assertTrue(reply.startsWith("+OK"), reply);
				ByteArrayOutputStream msg = new ByteArrayOutputStream();
				for (String line = in.readLine(); !line.equals("."); line = in.readLine()) {
					msg.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				}
				res.add(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(msg.toByteArray())));
			}
			out.write("QUIT\r\n".getBytes(StandardCharsets.ISO_8859_1));
		}
		return res;
	}

	static String get(String path) {
		try (InputStream in = new URL("http://127.0.0.1:" + mgmtPort + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			return e.toString();
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** NTP server replies (mode 4) whose clock is NTP_AHEAD ms ahead of this machine's. */
	static void answerNtp() {
		byte[] buf = new byte[48];
		while (!ntp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ntp.receive(p);
				byte[] r = new byte[48];
				// Unlike a real NTP server's reply, everything here is zero apart from the first
				// two header bytes, the copied origin timestamp and the two timestamps written
				// below. That leaves reference ID, reference timestamp, root delay, root
				// dispersion, poll and precision at zero. The receive and transmit timestamps at
				// bytes 32 and 40 hold the same instant, as if the server took no time to answer.
				r[0] = 0x24;
				r[1] = 1;
				System.arraycopy(buf, 40, r, 24, 8);
				long now = System.currentTimeMillis() + NTP_AHEAD;
				long seconds = now / 1000 + 2208988800L, fraction = (now % 1000) * 0x100000000L / 1000;
				for (int at : new int[] { 32, 40 }) {
					for (int i = 0; i < 4; i++) {
						r[at + i] = (byte) (seconds >>> (24 - 8 * i));
						r[at + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
					}
				}
				ntp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
			} catch (Exception e) {
				// closed at the end
			}
		}
	}
}
