/*
 * Runs PelneVik_2 end to end in a child JVM against a TestServer and checks its exit codes and the
 * output file it writes. One test logs in by password and by a key file built here from a fresh
 * RSA pair, including a copy whose MAC no longer matches; the other walks the error exits.
 */
package PelneVik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ssh.TestServer;

class PelneVik_2Test {
	/**
	 * Two commands, the second writing to stderr, then the end-of-script marker.
	 */
	private static final String SCRIPT = "SEND \"echo one\";\nSEND \"echo two >&2\";\nSEND \"<<ENDSCRIPT>>\";\n";
	/**
	 * Expected output file: each command after "> ", then its output, with the stderr line of the
	 * second command included.
	 */
	private static final String OUTPUT = "> echo one\none\n\n\n> echo two >&2\n\ntwo\n\n";

	@TempDir
	Path dir;

	@Test
	void runsScriptWithPasswordAndWithPuttyKeyFile() throws Exception {
		assumeTrue(TestServer.port22Free(), "127.0.0.1:22 is taken");
		KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Path ppk = writePuttyKey(key);
		Path script = Files.writeString(dir.resolve("script.txt"), SCRIPT);
		// The server gets the generated public key, so the key-file login below can succeed.
		try (TestServer server = new TestServer(dir, key.getPublic(), 3)) {
			// Arguments are host, user, password, script and output file, with an optional key
			// file after them; exit code 0 means the script ran.
			assertEquals(0, run(TestServer.HOST, TestServer.USER, TestServer.PASSWORD, script.toString(), out("pw")));
			assertEquals(OUTPUT, Files.readString(dir.resolve("pw.out")));

			// With an empty password and the key file as sixth argument, the run must still
			// succeed and give the same output.
			assertEquals(0, run(TestServer.HOST, TestServer.USER, "", script.toString(), out("key"), ppk.toString()));
			assertEquals(OUTPUT, Files.readString(dir.resolve("key.out")));

			// a key file whose comment was edited no longer matches its MAC
			Path altered = Files.writeString(dir.resolve("altered.ppk"), Files.readString(ppk).replace("Comment: test", "Comment: edited"));
			// Exit 8 is the code expected when the key file's MAC check fails.
			assertEquals(8, run(TestServer.HOST, TestServer.USER, "", script.toString(), out("altered"), altered.toString()));
		}
	}

	@Test
	void exitCodesOfTheErrorPaths() throws Exception {
		assumeTrue(TestServer.port22Free(), "127.0.0.1:22 is taken");
		Path script = Files.writeString(dir.resolve("script.txt"), SCRIPT);
		Path empty = Files.writeString(dir.resolve("empty.txt"), "");
		try (TestServer server = new TestServer(dir, null, 3)) {
			// Error exits: 3 for a rejected password, 4 for a script that is missing or empty, and
			// 1 when the output file argument is left out.
			assertEquals(3, run(TestServer.HOST, TestServer.USER, "wrong", script.toString(), out("a")));
			assertEquals(4, run(TestServer.HOST, TestServer.USER, TestServer.PASSWORD, dir.resolve("none.txt").toString(), out("b")));
			assertEquals(4, run(TestServer.HOST, TestServer.USER, TestServer.PASSWORD, empty.toString(), out("c")));
			assertEquals(1, run(TestServer.HOST, TestServer.USER, TestServer.PASSWORD, script.toString()));
		}
		// Outside the try the server is already closed, so the connection fails and the code is 6.
		assertEquals(6, run(TestServer.HOST, TestServer.USER, TestServer.PASSWORD, script.toString(), out("d")));
	}

	private String out(String name) {
		return dir.resolve(name + ".out").toString();
	}

	/** Runs PelneVik_2's main in a child JVM (it calls System.exit) and returns its exit code. */
	private int run(String... args) throws IOException, InterruptedException {
		// A child JVM is needed because main calls System.exit; it reuses this JVM's java binary
		// and class path, and user.home points at the temp dir so the child's home-directory
		// lookups stay inside it.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + dir, "PelneVik.PelneVik_2"));
		cmd.addAll(List.of(args));
		File console = dir.resolve("console.txt").toFile();
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(console).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "PelneVik_2 did not end");
		return p.exitValue();
	}

	/** Writes the key as an unencrypted PuTTY-User-Key-File-2, with its MAC. */
	private Path writePuttyKey(KeyPair key) throws Exception {
		RSAPublicKey pub = (RSAPublicKey) key.getPublic();
		RSAPrivateCrtKey priv = (RSAPrivateCrtKey) key.getPrivate();
		// Public blob holds the name, e and n; private blob holds d, p, q and the CRT coefficient;
		// each field is a 4-byte length followed by its bytes.
		byte[] pubBytes = blob("ssh-rsa".getBytes(), pub.getPublicExponent(), pub.getModulus());
		byte[] privBytes = blob(null, priv.getPrivateExponent(), priv.getPrimeP(), priv.getPrimeQ(), priv.getCrtCoefficient());
		String pubBlob = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pubBytes);
		String privBlob = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(privBytes);
		Mac mac = Mac.getInstance("HmacSHA1");
		// The MAC key is the SHA-1 digest of a fixed string, and the MAC covers algorithm,
		// encryption, comment and both blobs, each length-prefixed, so editing the comment breaks
		// it.
		mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-1").digest("putty-private-key-file-mac-key".getBytes()), "HmacSHA1"));
		for (byte[] field : new byte[][] { "ssh-rsa".getBytes(), "none".getBytes(), "test".getBytes(), pubBytes, privBytes })
			mac.update(ByteBuffer.allocate(4 + field.length).putInt(field.length).put(field).array());
		return Files.writeString(dir.resolve("key.ppk"), "PuTTY-User-Key-File-2: ssh-rsa\nEncryption: none\nComment: test\n"
				+ "Public-Lines: " + pubBlob.split("\n").length + "\n" + pubBlob + "\n"
				+ "Private-Lines: " + privBlob.split("\n").length + "\n" + privBlob + "\n"
				+ "Private-MAC: " + HexFormat.of().formatHex(mac.doFinal()) + "\n");
	}

	private static byte[] blob(byte[] name, BigInteger... values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (name != null) {
			out.writeInt(name.length);
			out.write(name);
		}
		for (BigInteger v : values) {
			// BigInteger.toByteArray is two's complement and adds a leading zero byte when the top
			// bit is set, which keeps each value positive in SSH's mpint form.
			out.writeInt(v.toByteArray().length);
			out.write(v.toByteArray());
		}
		return bytes.toByteArray();
	}
}
