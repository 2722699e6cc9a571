/*
 * Starts a TLS server on a free loopback port with a new RSA key pair made by the JDK's keytool;
 * the server writes 42 to each client and closes it. The tests check that SSLSecurity connects to
 * the port named in a profile's SSL component or given as host:port. They also check that it
 * refuses components whose options it cannot meet. Last, they check that IIOPSSLConnection builds
 * a client socket from the key store named in the ORB's properties file.
 */
package lotus.priv.CORBA.iiop.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import lotus.priv.CORBA.iiop.ORB;
import lotus.priv.CORBA.iiop.Profile;
import lotus.priv.CORBA.iiop.sslight.IIOPSSLConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.INTERNAL;

/**
 * SSLSecurity and IIOPSSLConnection make TLS sockets to an SSLServerSocket on 127.0.0.1, trusting the key store
 * made for the test.
 */
class SSLSecurityTest {

    @TempDir
    static Path dir;

    static String keystore;
    static SSLServerSocket server;

    @BeforeAll
    static void startServer() throws Exception {
        keystore = dir.resolve("test.jks").toString();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keystore, "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No trust managers or random source are given, so the defaults apply; only the server
        // side needs the key.
        ctx.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // The loop ends when stopServer closes the socket, which makes accept throw and isClosed
        // turn true; any other failure, such as a client dropping its handshake, just moves on to
        // the next client.
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    s.getOutputStream().write(42);
                    s.getOutputStream().flush();
                } catch (Exception e) {
                    // the next client
                }
            }
        });
        // As a daemon the accept thread cannot keep the JVM running after the tests.
        t.setDaemon(true);
        t.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    /**
     * The key store file and its password under the domino keys, which the ORB test below also
     * writes to its properties file.
     */
    private static Properties keystore(String file) {
        Properties p = new Properties();
        p.setProperty("domino.keystore", file);
        p.setProperty("domino.kspassword", "secret");
        return p;
    }

    /** The SSL component: a big-endian encapsulation of target supports, target requires and port. */
    private static Profile profile(int supports, int requires) {
        int port = server.getLocalPort();
        // The first byte, 0, marks big-endian order, and the second pads supports to a two-byte
        // boundary; e.g. supports 4, requires 4 and port 40000 give 0,0,0,4,0,4,156,64, and only
        // the low byte of supports and requires is kept.
        byte[] tag = {0, 0, 0, (byte) supports, 0, (byte) requires, (byte) (port >> 8), (byte) port};
        return new Profile("127.0.0.1", 2809, Map.of(SSLSecurity.TAG_SSL_SEC_TRANS, tag));
    }

    @Test
    void sslSecurityConnectsToThePortOfTheSslTag() throws Exception {
        // Supports and requires 4 give a socket, and it connects to the component's port, not to
        // the profile's 2809.
        try (Socket s = new SSLSecurity(keystore(keystore)).createSSLSocket(profile(4, 4), true)) {
            assertEquals(42, s.getInputStream().read());
            assertEquals(server.getLocalPort(), s.getPort());
        }
        try (Socket s = new SSLSecurity(keystore(keystore)).createSSLSocket("127.0.0.1:" + server.getLocalPort(), null)) {
            assertEquals(42, s.getInputStream().read());
        }
    }

    @Test
    void sslSecurityRefusesWhatItCannotMeet() {
        SSLSecurity sec = new SSLSecurity(keystore(keystore));
        // Requiring 4 when only 2 is supported is an INTERNAL error, and so is a profile with no
        // SSL component.
        assertThrows(INTERNAL.class, () -> sec.createSSLSocket(profile(2, 4), true));
        assertThrows(INTERNAL.class, () -> sec.createSSLSocket(new Profile("127.0.0.1", 2809, Map.of()), true));
        // Requires 1 makes createSSLSocket return null with no exception.
        assertNull(sec.createSSLSocket(profile(4, 1), true));
        SSLSecurity missing = new SSLSecurity(keystore(dir.resolve("missing.jks").toString()));
        // A key store path that does not exist fails when the socket is asked for, not when
        // SSLSecurity is built.
        assertThrows(INTERNAL.class, () -> missing.createSSLSocket(profile(4, 4), true));
    }

    @Test
    void iiopSslConnectionMakesAClientSocketFromTheOrbsKeystore() throws Exception {
        Path props = dir.resolve("orb.properties");
        // The ORB reads the key store settings from its properties URL, the same URL that
        // getSSLPropertiesURL returns.
        Files.writeString(props, "domino.keystore=" + keystore + "\ndomino.kspassword=secret\n");
        ORB orb = new ORB(props.toUri().toString(), null);
        try (SSLSocket s = IIOPSSLConnection.createSSLSocket(orb, "127.0.0.1", server.getLocalPort(), (short) 4)) {
            assertTrue(s.isConnected() && s.getUseClientMode());
            List<String> offered = Arrays.asList(("TLS_AES_256_GCM_SHA384 TLS_AES_128_GCM_SHA256 TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"
                    + " TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 TLS_DHE_RSA_WITH_AES_128_GCM_SHA256").split(" "));
            // Each cipher suite the socket enables must be one of these TLS 1.3 or ephemeral-key
            // AES-GCM suites.
            assertTrue(offered.containsAll(Arrays.asList(s.getEnabledCipherSuites())));
            assertEquals(42, s.getInputStream().read());
        }
        // An ORB with no properties URL has no key store, and the call returns null instead of
        // throwing.
        assertNull(IIOPSSLConnection.createSSLSocket(new ORB(null, null), "127.0.0.1", server.getLocalPort(), (short) 4));
    }
}
