/*
 * Tests SSLFTPClient against a TestFtpServer started with TLS. It covers explicit AUTH TLS,
 * implicit FTPS in active mode, a clear data channel, and validation of the server's certificate.
 * client builds an unconnected client, and each test then calls connect and auth in that order.
 * transfer then logs in, uploads, lists, downloads and quits. One server and one temp directory
 * serve all the tests.
 */
package com.enterprisedt.net.ftp.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.TestFtpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SSLFTPClient against an in-JVM FTPS server on 127.0.0.1, with a keystore that keytool makes for the test.
 */
class SSLFTPClientTest {

    @TempDir
    static Path dir;

    static Path home;

    static FtpServer server;

    static int explicitPort;

    static int implicitPort;

    /** the server's certificate, and another one with the same name */
    static String serverPem, otherPem;

    @BeforeAll
    static void startServer() throws Exception {
        TestFtpServer ftp = new TestFtpServer(dir, true);
        server = ftp.server;
        home = ftp.home;
        explicitPort = ftp.port;
        implicitPort = ftp.implicitPort;
        serverPem = ftp.serverPem;
        otherPem = ftp.otherPem;
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * The timeout is 10000 ms. With rootPem null, no root certificates are loaded.
     */
    static SSLFTPClient client(int port, String rootPem) throws Exception {
        SSLFTPClient ftps = new SSLFTPClient();
        ftps.setRemoteHost("127.0.0.1");
        ftps.setRemotePort(port);
        ftps.setTimeout(10000);
        if (rootPem != null)
            ftps.loadRootCertificates(rootPem);
        return ftps;
    }

    /** Puts a file, finds it in the listing, gets it back byte for byte, and quits. */
    static void transfer(SSLFTPClient ftps, String name) throws Exception {
        // The 200000 bytes come from the fixed seed 7, so every run sends the same content. The
        // data is checked three times: the name in the listing, the downloaded bytes, and the
        // server's copy on disk.
        byte[] data = new byte[200000];
        new Random(7).nextBytes(data);
        Path local = Files.write(dir.resolve(name), data);
        ftps.login("user", "secret");
        ftps.setType(FTPTransferType.BINARY);
        ftps.put(local.toString(), name, false);
        assertTrue(Arrays.asList(ftps.dir(".", false)).contains(name));
        assertArrayEquals(data, ftps.get(name));
        ftps.quit();
        assertArrayEquals(data, Files.readAllBytes(home.resolve(name)));
    }

    @Test
    void explicitFtps() throws Exception {
        SSLFTPClient ftps = client(explicitPort, serverPem);
        ftps.connect();
        ftps.auth(SSLFTPClient.AUTH_TLS);
        // The server's chain is one self-signed keytool certificate, so the last element is that
        // certificate, with CN 127.0.0.1.
        SSLFTPCertificate cert = (SSLFTPCertificate)ftps.getCertificateChain().lastElement();
        assertEquals("127.0.0.1", cert.getSubjectName().getCommonName());
        transfer(ftps, "explicit.bin");
    }

    @Test
    void implicitFtpsInActiveMode() throws Exception {
        SSLFTPClient ftps = client(implicitPort, serverPem);
        // implicitPort is the listener that expects TLS from the start of the connection.
        ftps.setImplicitFTPS(true);
        ftps.setConnectMode(FTPConnectMode.ACTIVE);
        ftps.connect();
        ftps.auth(SSLFTPClient.PROT_PRIVATE);
        transfer(ftps, "implicit.bin");
    }

    @Test
    void clearDataChannel() throws Exception {
        SSLFTPClient ftps = client(explicitPort, serverPem);
        ftps.connect();
        ftps.auth(SSLFTPClient.AUTH_TLS);
        // PROT C after AUTH TLS keeps the control channel encrypted but asks for unencrypted data
        // transfers.
        ftps.prot(SSLFTPClient.PROT_CLEAR);
        transfer(ftps, "clear.bin");
    }

    @Test
    void serverValidation() throws Exception {
        // the server's certificate is in the root store: passes
        SSLFTPClient ftps = client(explicitPort, serverPem);
        ftps.connect();
        ftps.auth(SSLFTPClient.AUTH_TLS);
        ftps.login("user", "secret");
        ftps.quit();

        // only another certificate is: refused, with the server's chain
        SSLFTPClient refused = client(explicitPort, otherPem);
        refused.connect();
        SSLFTPCertificateException e =
            assertThrows(SSLFTPCertificateException.class, () -> refused.auth(SSLFTPClient.AUTH_TLS));
        // The exception carries the chain the server presented, which is one self-signed
        // certificate, hence size 1.
        assertEquals(1, e.getCertificates().size());

        // the same with validation off: connects
        SSLFTPClient unchecked = client(explicitPort, otherPem);
        // With validation off, the same root store that failed above no longer stops auth.
        unchecked.setValidateServer(false);
        unchecked.connect();
        unchecked.auth(SSLFTPClient.AUTH_TLS);
        unchecked.login("user", "secret");
        unchecked.quit();
    }
}
