/*
 * Runs the command-line uploader bririnia.cmd end to end in a child JVM against a local upload
 * server started from a copy of the STANDIN server folder. It then checks exit codes, printed
 * output and the files the server received. The server and two input files are set up once, and
 * transfer files are removed before each test. restore rebuilds the sent files from a report: it
 * RSA-decrypts each slice's AES key and IV, AES-decrypts and gunzips the slice, and places it at
 * its start offset. Some tests add a refusing ftplet, a second server or a local SOCKS5 relay.
 */
package bririnia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uploadserver.UploadServer;

/**
 * bririnia.cmd's main in a child JVM against the upload server stand-in on 127.0.0.1.
 */
class CmdTest {
	/**
	 * Resolved against the test JVM's working directory. copyServerFolder and restore read the
	 * server files and the private key from here.
	 */
	static final File STANDIN = new File("../stubs/upload-server");

	@TempDir
	static Path tmp;
	static FtpServer server;
	static String address;
	static File upload;
	static File big, small;

	@BeforeAll
	static void startServer() throws Exception {
		// The server runs from a copy, so uploads never change the STANDIN folder. Port 0 lets the
		// server pick a free port, which is read back for the -server switch.
		File root = copyServerFolder("server", null);
		upload = new File(root, "upload");
		server = UploadServer.start(root, "127.0.0.1", 0);
		address = "127.0.0.1:" + UploadServer.getPort(server);
		big = tmp.resolve("big.bin").toFile();
		// 1,300,000 random bytes from a fixed seed, so the data is repeatable and hard to
		// compress. uploadsTwoFilesAsOneTransfer expects this file in two slices. small.txt is 500
		// copies of a 20-character line, 10,000 bytes.
		byte[] data = new byte[1_300_000];
		new Random(7).nextBytes(data);
		Files.write(big.toPath(), data);
		small = tmp.resolve("small.txt").toFile();
		Files.writeString(small.toPath(), "one small text file\n".repeat(500));
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@BeforeEach
	void emptyUploadFolder() {
		// Deletes only names containing -dorvemex-; anything else in the upload folder stays.
		for (File f : upload.listFiles((d, n) -> n.contains("-dorvemex-")))
			f.delete();
	}

	/** A copy of the stand-in's folder; with a replacement for one line of its config. */
	static File copyServerFolder(String name, String[] configLine) throws IOException {
		Path root = tmp.resolve(name);
		Path from = STANDIN.toPath().resolve("server");
		// Files.walk yields each directory before its contents, so every folder is created before
		// its files. The root itself comes first and maps to root. A name can be used only once
		// per run, because Files.copy fails on an existing target.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : files.collect(Collectors.toList()))
				Files.copy(p, root.resolve(from.relativize(p).toString()));
		}
		if (configLine != null) {
			Path config = root.resolve("config/server.properties");
			// Multiline mode replaces the whole key=... line. For example, {minimum_version, 9.5}
			// turns the line into minimum_version=9.5. The key is used as a regex exactly as
			// given.
			Files.writeString(config, Files.readString(config).replaceAll("(?m)^" + configLine[0] + "=.*$", configLine[0] + "=" + configLine[1]));
		}
		return root.toFile();
	}

	record Result(int exit, String out) {
	}

	static Result cmd(String... args) throws Exception {
		// Uses the same java binary and class path as the test, and forces an English locale so
		// the asserted messages match.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Duser.language=en", "-Duser.country=US", "-cp", System.getProperty("java.class.path"), "bririnia.cmd"));
		command.addAll(List.of(args));
		Process p = new ProcessBuilder(command).directory(tmp.toFile()).redirectErrorStream(true).start();
		// Reads the output to its end before waiting, so the child cannot block on a full pipe.
		// readAllBytes returns once the child closes its output.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// assertTrue fails first if the child has not exited within 60 s, so exitValue is only
		// reached for a finished process.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return new Result(p.exitValue(), out);
	}

	/**
	 * Names in the upload folder ending with suffix. For example, -S000-0 selects each transfer's
	 * file holding the id and email.
	 */
	static List<String> uploaded(String suffix) {
		List<String> names = new ArrayList<>();
		for (String n : upload.list())
			if (n.endsWith(suffix))
				names.add(n);
		return names;
	}

	/** Joins the slices of the transfer that the report names: decrypted, un-gzipped, by file. */
	static java.util.Map<String, byte[]> restore(String report) throws Exception {
		String pem = Files.readString(STANDIN.toPath().resolve("keys/private.pem"));
		// Strips the BEGIN/END lines and all whitespace from the PEM text, leaving the base64
		// PKCS#8 body.
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
				Base64.getDecoder().decode(pem.replaceAll("(?s).*-----BEGIN [^-]*-----|-----END [^-]*-----.*|\\s", ""))));
		// The report's aeskey and aesiv hex values are RSA-encrypted with PKCS#1 padding, and this
		// one cipher decrypts both.
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, key);
		java.util.Map<String, byte[]> files = new java.util.HashMap<>();
		// Each <slice name> block gives the file, the start offset, the size and, after any other
		// lines, aeskey and aesiv. DOTALL lets .*? span those lines, and its laziness keeps each
		// match inside one slice.
		Matcher m = Pattern.compile("<slice (\\S+)>\n  file  ([^\n]*)\n  start (\\d+)\n  size  (\\d+)\n.*?aeskey (\\w+)\n  aesiv (\\w+)\n</slice>",
				Pattern.DOTALL).matcher(report);
		while (m.find()) {
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(HexFormat.of().parseHex(m.group(5))), "AES"),
					new IvParameterSpec(rsa.doFinal(HexFormat.of().parseHex(m.group(6)))));
			// The slice file's bytes are AES-CBC decrypted and then gunzipped. The plaintext must
			// be exactly the size given in the report.
			byte[] plain = new GZIPInputStream(new ByteArrayInputStream(
					aes.doFinal(Files.readAllBytes(new File(upload, m.group(1)).toPath())))).readAllBytes();
			int start = Integer.parseInt(m.group(3));
			assertEquals(Integer.parseInt(m.group(4)), plain.length);
			byte[] file = files.getOrDefault(m.group(2), new byte[0]);
			// Grows the per-file buffer as slices arrive in any order. Example: slices at start 0
			// and 650000, each 650000 bytes, leave a 1,300,000-byte array.
			if (file.length < start + plain.length)
				file = java.util.Arrays.copyOf(file, start + plain.length);
			System.arraycopy(plain, 0, file, start, plain.length);
			files.put(m.group(2), file);
		}
		return files;
	}

	static void assertRestored(String report) throws Exception {
		java.util.Map<String, byte[]> files = restore(report);
		assertArrayEquals(Files.readAllBytes(big.toPath()), files.get("big.bin"));
		assertArrayEquals(Files.readAllBytes(small.toPath()), files.get("small.txt"));
	}

	@Test
	void uploadsTwoFilesAsOneTransfer() throws Exception {
		Result r = cmd("-server=" + address, "-pmr", "-id=12345,678,901", "-email=me@example.com", big.getPath(), small.getPath());
		assertEquals(0, r.exit(), r.out());
		assertTrue(r.out().contains("Done."), r.out());
		List<String> info = uploaded("-S000-0");
		assertEquals(1, info.size());
		// The transfer id is the info file's name without -S000-0. The same id with -S001-0 names
		// the report.
		String tid = info.get(0).replace("-S000-0", "");
		assertTrue(tid.startsWith("PMR-12345.678.901-"), tid);
		String s000 = Files.readString(new File(upload, info.get(0)).toPath());
		assertTrue(s000.contains("id 12345,678,901\n") && s000.contains("email me@example.com\n")
				&& s000.contains("< file big.bin>\n  size 1300000\n"), s000);
		String report = Files.readString(new File(upload, tid + "-S001-0").toPath());
		assertTrue(report.contains("filecount 5\ntransferstatus OK\n"), report);
		// Every uploaded name ending -0 is counted. Removing the S000 and S001 files leaves three,
		// the slices the message names.
		assertEquals(3, uploaded("-0").size() - 2, "big.bin in two slices, small.txt in one");
		assertRestored(report);
	}

	@Test
	void singleMakesOneTransferPerFileWithThreadsAndBlockSize() throws Exception {
		// -single makes one transfer per input file, so two -S000-0 files appear. -case turns
		// -id=1234 into the CASE-TS000001234 prefix.
		Result r = cmd("-server=" + address, "-single", "-threads=2", "-bs=16", "-case", "-id=1234", big.getPath(), small.getPath());
		assertEquals(0, r.exit(), r.out());
		assertTrue(r.out().contains("threads: 2, block size: 16 KB"), r.out());
		List<String> info = uploaded("-S000-0");
		assertEquals(2, info.size());
		assertTrue(info.get(0).startsWith("CASE-TS000001234-"), info.get(0));
		String reports = "";
		// Concatenating both reports lets one restore call rebuild both files.
		for (String i : info)
			reports += Files.readString(new File(upload, i.replace("-S000-0", "-S001-0")).toPath());
		assertRestored(reports);
	}

	@Test
	void idsAreCheckedByType() throws Exception {
		// An id in PMR form is refused for RCMS, with exit code 1, as for other input errors.
		Result rcms = cmd("-server=" + address, "-rcms", "-id=12345,678,901", small.getPath());
		assertEquals(1, rcms.exit());
		assertTrue(rcms.out().contains("Invalid RCMS id"), rcms.out());
		// a project id is checked against the server config's regex
		Result project = cmd("-server=" + address, "-project", "-id=x1", small.getPath());
		assertEquals(1, project.exit());
		// "x1" comes back as X1 in the message, and neither refused run leaves a file on the
		// server.
		assertTrue(project.out().contains("Reading the configuration") && project.out().contains("Unknown project X1"), project.out());
		assertTrue(uploaded("-0").isEmpty());
	}

	@Test
	void langPrintsTheMessagesInThatLanguage() throws Exception {
		// No files are given, so each run only prints the no-files message in the chosen language.
		assertTrue(cmd("-lang=de").out().contains("Keine Dateien angegeben."));
		assertTrue(cmd("-lang=fr").out().contains("Aucun fichier donné."));
		assertTrue(cmd("-lang=ja").out().contains("ファイルが指定されていません。"));
	}

	@Test
	void configFileSuppliesSwitchesAndLogfileWithDebugWritesTheLog() throws Exception {
		File config = tmp.resolve("switches.cfg").toFile();
		// One switch per line, supplying what the command line leaves out.
		Files.writeString(config.toPath(), "-server=" + address + "\n-rcms\n-id=ABCDEFG.123\n");
		File log = tmp.resolve("cmd.log").toFile();
		Result r = cmd("-config=" + config.getPath(), "-logfile=" + log.getPath(), "-debug", small.getPath());
		assertEquals(0, r.exit(), r.out());
		assertTrue(uploaded("-S000-0").get(0).startsWith("RCMS-ABCDEFG.123-"));
		String text = Files.readString(log.toPath());
		assertTrue(text.contains("DEBUG") && text.contains("Transfer S001 file"), text);
	}

	@Test
	void helpPrintsTheHelpAndExits3() throws Exception {
		// Help exits with 3, apart from 1 for input errors and 2 for failed transfers.
		Result r = cmd("-help");
		assertEquals(3, r.exit());
		assertTrue(r.out().contains("usage: java bririnia.cmd"), r.out());
	}

	@Test
	void errorPaths() throws Exception {
		Result none = cmd("-server=" + address, "-pmr", "-id=12345,678,901");
		assertEquals(1, none.exit());
		assertTrue(none.out().contains("No files given."), none.out());

		Result badId = cmd("-server=" + address, "-pmr", "-id=123", small.getPath());
		assertEquals(1, badId.exit());
		assertTrue(badId.out().contains("Invalid PMR number"), badId.out());

		Result badSwitch = cmd("-server=" + address, "-bogus", small.getPath());
		assertEquals(1, badSwitch.exit());
		assertTrue(badSwitch.out().contains("Unknown or invalid switches: -bogus"), badSwitch.out());

		Result unreadable = cmd("-server=" + address, "-pmr", "-id=12345,678,901", "missing.txt");
		assertEquals(1, unreadable.exit());
		assertTrue(unreadable.out().contains("The file missing.txt can not be read."), unreadable.out());

		Result noProxyHost = cmd("-server=" + address, "-socks5", "-pmr", "-id=12345,678,901", small.getPath());
		assertEquals(1, noProxyHost.exit());
		assertTrue(noProxyHost.out().contains("The SOCKS server is missing"), noProxyHost.out());

		int closed;
		// Binding port 0 and closing the socket at once gives a port that nothing is likely to
		// listen on, so the connect is refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = s.getLocalPort();
		}
		Result unreachable = cmd("-server=127.0.0.1:" + closed, "-pmr", "-id=12345,678,901", small.getPath());
		assertEquals(1, unreachable.exit());
		assertTrue(unreachable.out().contains("Can not connect to the server"), unreachable.out());
		// None of the error runs leaves a file in the upload folder.
		assertTrue(uploaded("-0").isEmpty());
	}

	@Test
	void aTransferThatFailsExits2() throws Exception {
		// With the upload folder renamed away, the server cannot store files and the transfer
		// fails with exit 2. finally restores the folder for the other tests.
		File hidden = new File(upload.getParentFile(), "hidden");
		assertTrue(upload.renameTo(hidden));
		try {
			Result r = cmd("-server=" + address, "-pmr", "-id=12345,678,901", small.getPath());
			assertEquals(2, r.exit(), r.out());
			assertTrue(r.out().contains("The transfer failed."), r.out());
		} finally {
			assertTrue(hidden.renameTo(upload));
		}
		// a server that refuses each slice: -maxretry=1 gives one attempt, then the retry limit aborts
		AtomicInteger attempts = new AtomicInteger();
		// The ftplet goes into the shared running server's container. It answers 550 and skips
		// normal handling only for STOR of names ending -S002- and digits; every other command
		// runs normally.
		java.util.Map<String, Ftplet> ftplets = ((DefaultFtpServer) server).getServerContext().getFtpletContainer().getFtplets();
		ftplets.put("refuse", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException {
				if (!request.getCommand().equals("STOR") || !request.getArgument().matches(".*-S002-\\d+"))
					return FtpletResult.DEFAULT;
				attempts.incrementAndGet();
				session.write(new DefaultFtpReply(550, "refused"));
				return FtpletResult.SKIP;
			}
		});
		try {
			File log = tmp.resolve("retry.log").toFile();
			// attempts counts refused STORs, so a value of exactly 1 shows that no retry followed
			// the single allowed attempt.
			Result r = cmd("-server=" + address, "-pmr", "-id=12345,678,901", "-maxretry=1", "-logfile=" + log.getPath(), small.getPath());
			assertEquals(2, r.exit(), r.out());
			assertTrue(Files.readString(log.toPath()).contains("reached retry limit - abort transfer"), r.out());
			assertEquals(1, attempts.get(), r.out());
		} finally {
			// Removed in finally so later tests see an unmodified server.
			ftplets.remove("refuse");
		}
	}

	@Test
	void aProgramBelowTheServersMinimumVersionStops() throws Exception {
		// A second server runs from a copy whose minimum_version is 9.5, above the program's 1.28.
		// -threads=50 also checks that the thread cap is reported.
		File root = copyServerFolder("old", new String[] { "minimum_version", "9.5" });
		FtpServer old = UploadServer.start(root, "127.0.0.1", 0);
		try {
			Result r = cmd("-server=127.0.0.1:" + UploadServer.getPort(old), "-threads=50", "-pmr", "-id=12345,678,901", small.getPath());
			assertEquals(1, r.exit(), r.out());
			assertTrue(r.out().contains("is too old: the current version is 1.28, the minimum version is 9.5"), r.out());
			assertTrue(r.out().contains("50 threads requested, at most 10 are used."), r.out());
		} finally {
			old.stop();
		}
	}

	@Test
	void uploadsThroughASocks5Proxy() throws Exception {
		AtomicInteger connects = new AtomicInteger();
		// Local SOCKS5 relay on a loopback port, run on a daemon thread. When try-with-resources
		// closes the ServerSocket, accept throws and the relay loop returns.
		try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> socks5(proxy, connects));
			t.setDaemon(true);
			t.start();
			Result r = cmd("-server=" + address, "-socks5", "-proxyhost=127.0.0.1", "-proxyport=" + proxy.getLocalPort(),
					"-pmr", "-id=12345,678,901", big.getPath(), small.getPath());
			assertEquals(0, r.exit(), r.out());
			assertRestored(Files.readString(new File(upload, uploaded("-S001-0").get(0)).toPath()));
			assertTrue(connects.get() >= 10, "control and data connections through the proxy: " + connects);
		}
	}

	/** A SOCKS5 proxy (no authentication, CONNECT only) for the test. */
	static void socks5(ServerSocket proxy, AtomicInteger connects) {
		while (true) {
			try {
				Socket client = proxy.accept();
				new Thread(() -> {
					try {
						DataInputStream in = new DataInputStream(client.getInputStream());
						OutputStream out = client.getOutputStream();
						// Reads the version, then skips that many method bytes, or none if the
						// version is not 5. It always answers version 5, method 0 (no
						// authentication).
						in.readFully(new byte[in.readUnsignedByte() == 5 ? in.readUnsignedByte() : 0]);
						out.write(new byte[] { 5, 0 });
						// Request head: version, command, reserved byte, address type. The command
						// is never checked, so every request is handled as CONNECT.
						byte[] head = new byte[4];
						in.readFully(head);
						String host;
						if (head[3] == 3) {
							byte[] name = new byte[in.readUnsignedByte()];
							in.readFully(name);
							host = new String(name, StandardCharsets.US_ASCII);
						} else {
							byte[] addr = new byte[head[3] == 4 ? 16 : 4];
							in.readFully(addr);
							host = InetAddress.getByAddress(addr).getHostAddress();
						}
						Socket target = new Socket(host, in.readUnsignedShort());
						connects.incrementAndGet();
						out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 0 });
						// One pipe per direction: client to target on a new thread, target to
						// client on this one.
						new Thread(() -> pipe(in, target)).start();
						pipe(target.getInputStream(), client);
					} catch (IOException e) {
					}
				}).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/**
	 * Copies until end of stream, then half-closes the output, so the other side sees EOF while
	 * the reverse direction keeps flowing. Any I/O error just ends the pipe.
	 */
	static void pipe(InputStream in, Socket to) {
		try {
			in.transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
		}
	}
}
