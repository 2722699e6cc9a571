package com.enterprisedt.net.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.enterprisedt.util.debug.FileAppender;
import com.enterprisedt.util.debug.Level;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FTP client against an in-JVM FTP server on 127.0.0.1.
 */
class FTPClientTest {

    @TempDir
    static Path dir;

    static Path home;

    static FtpServer server;

    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        TestFtpServer ftp = new TestFtpServer(dir, false);
        server = ftp.server;
        home = ftp.home;
        port = ftp.port;
        Files.createDirectories(home.resolve("sub"));
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    static FTPClient login() throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.setRemoteHost("127.0.0.1");
        ftp.setRemotePort(port);
        ftp.setTimeout(10000);
        ftp.connect();
        ftp.login("user", "secret");
        ftp.setType(FTPTransferType.BINARY);
        return ftp;
    }

    static byte[] data(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    static void store(FTPClient ftp, String name, byte[] content) throws Exception {
        FTPOutputStream out = new FTPOutputStream(ftp, name);
        out.write(content);
        out.close();
    }

    static byte[] read(FTPClient ftp, String name) throws Exception {
        try (InputStream in = new FTPInputStream(ftp, name)) {
            return in.readAllBytes();
        }
    }

    @Test
    void storesReadsSizesChangesDirectoryAndQuits() throws Exception {
        byte[] content = data(300000);
        FTPClient ftp = login();
        store(ftp, "a.bin", content);
        assertEquals("226", ftp.getLastReply().getReplyCode());
        assertArrayEquals(content, Files.readAllBytes(home.resolve("a.bin")));
        assertArrayEquals(content, read(ftp, "a.bin"));
        assertEquals("213 300000", ftp.quote("SIZE a.bin"));
        ftp.chdir("sub");
        assertEquals("/sub", ftp.pwd());
        ftp.quit();
        assertTrue(!ftp.connected());
    }

    @Test
    void activeModeTransfersData() throws Exception {
        byte[] content = data(5000);
        FTPClient ftp = login();
        ftp.setConnectMode(FTPConnectMode.ACTIVE);
        store(ftp, "active.bin", content);
        assertArrayEquals(content, read(ftp, "active.bin"));
        ftp.quit();
    }

    @Test
    void putListsRenamesGetsAndDeletes() throws Exception {
        byte[] content = data(4000);
        Path local = Files.write(dir.resolve("local.bin"), content);
        FTPClient ftp = login();
        ftp.chdir("sub");
        ftp.put(local.toString(), "f.bin", false);
        ftp.put(local.toString(), "f.bin", true);
        ftp.rename("f.bin", "g.bin");
        assertTrue(ftp.exists("g.bin") && !ftp.exists("f.bin"));
        FTPFile[] files = ftp.dirDetails(".");
        assertEquals(1, files.length);
        assertEquals("g.bin", files[0].getName());
        assertEquals(8000, files[0].size());
        assertArrayEquals(new String[] {"g.bin"}, ftp.dir(null, false));
        ftp.get(dir.resolve("back.bin").toString(), "g.bin");
        assertArrayEquals(ftp.get("g.bin"), Files.readAllBytes(dir.resolve("back.bin")));
        ftp.delete("g.bin");
        assertTrue(!ftp.exists("g.bin"));
        ftp.quit();
    }

    @Test
    void progressMonitorHearsTheUpload() throws Exception {
        List<String> events = new ArrayList<String>();
        FTPClient ftp = login();
        FTPOutputStream out = new FTPOutputStream(ftp, "m.bin");
        out.setMonitor(new FTPProgressMonitorEx() {
            public void bytesTransferred(long count) {
                events.add("bytes " + count);
            }

            public void transferStarted(TransferDirection direction, String remoteFile) {
                events.add("started " + direction + " " + remoteFile);
            }

            public void transferComplete(TransferDirection direction, String remoteFile) {
                events.add("complete " + direction + " " + remoteFile);
            }
        }, 1024);
        out.write(data(1000));
        out.write(data(1000));
        out.close();
        ftp.quit();
        assertEquals(List.of("started UPLOAD m.bin", "bytes 2000", "bytes 2000", "complete UPLOAD m.bin"), events);
    }

    @Test
    void refusalsGiveTheReplyCode() throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.setRemoteHost("127.0.0.1");
        ftp.setRemotePort(port);
        ftp.connect();
        FTPException wrongPassword = assertThrows(FTPException.class, () -> ftp.login("user", "wrong"));
        assertEquals(530, wrongPassword.getReplyCode());
        ftp.quitImmediately();

        FTPClient ftp2 = login();
        FTPException refused = assertThrows(FTPException.class, () -> ftp2.chdir("missing"));
        assertEquals(550, refused.getReplyCode());
        assertThrows(FTPException.class, () -> new FTPInputStream(ftp2, "missing.bin"));
        ftp2.quit();

        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        FTPClient ftp3 = new FTPClient();
        ftp3.setRemoteHost("127.0.0.1");
        ftp3.setRemotePort(closedPort);
        assertThrows(IOException.class, ftp3::connect);
    }

    @Test
    void loggerWritesAtTheLevelSetAndNotBelow() throws Exception {
        Path log = dir.resolve("test.log");
        Logger.addAppender(new FileAppender(log.toString()));
        Logger.setLevel(Level.INFO);
        try {
            Logger logger = Logger.getLogger(FTPClientTest.class);
            logger.info("info line");
            logger.error("error line", new IOException("the cause"));
            logger.debug("debug line");
            assertTrue(!logger.isDebugEnabled());
        } finally {
            Logger.setLevel(Level.OFF);
            Logger.clearAppenders();
        }
        String text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        assertTrue(text.contains("INFO [com.enterprisedt.net.ftp.FTPClientTest]"), text);
        assertTrue(text.contains("info line") && text.contains("error line") && text.contains("the cause"), text);
        assertTrue(!text.contains("debug line"), text);
    }
}
