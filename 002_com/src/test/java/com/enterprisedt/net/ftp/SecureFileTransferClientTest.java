package com.enterprisedt.net.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.enterprisedt.net.ftp.async.AsyncResult;
import com.enterprisedt.net.ftp.async.DownloadFileResult;
import com.enterprisedt.net.ftp.async.ErrorListener;
import com.enterprisedt.net.ftp.async.internal.AsyncFileTransferClientImpl;
import com.enterprisedt.net.ftp.async.internal.SecureConnectionContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SecureFileTransferClient and the asynchronous client it wraps, against an in-JVM FTP/FTPS server on 127.0.0.1.
 */
class SecureFileTransferClientTest {

    @TempDir
    static Path dir;

    static TestFtpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new TestFtpServer(dir, true);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    static SecureFileTransferClient client(Protocol protocol) throws Exception {
        SecureFileTransferClient client = new SecureFileTransferClient();
        client.setProtocol(protocol);
        client.setRemoteHost("127.0.0.1");
        client.setRemotePort(server.port);
        client.setUserName("user");
        client.setPassword("secret");
        client.setTimeout(10000);
        return client;
    }

    static Path local(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return Files.write(dir.resolve(name), data);
    }

    /** Connect, upload, list, size, download, rename, delete, make and remove a directory, disconnect. */
    static void operations(SecureFileTransferClient client, String prefix) throws Exception {
        Path local = local(prefix + "local.bin", 150000);
        client.connect();
        assertTrue(client.isConnected());
        assertEquals("/", client.getRemoteDirectory());
        assertEquals(prefix + "a.bin", client.uploadFile(local.toString(), prefix + "a.bin"));
        assertArrayEquals(Files.readAllBytes(local), Files.readAllBytes(server.home.resolve(prefix + "a.bin")));
        assertTrue(Arrays.stream(client.directoryList("")).anyMatch(f -> f.getName().equals(prefix + "a.bin")));
        assertEquals(150000, client.getSize(prefix + "a.bin"));
        Path back = dir.resolve(prefix + "back.bin");
        client.downloadFile(prefix + "a.bin", back.toString());
        assertArrayEquals(Files.readAllBytes(local), Files.readAllBytes(back));
        client.rename(prefix + "a.bin", prefix + "b.bin");
        assertTrue(client.exists(prefix + "b.bin"));
        assertFalse(client.exists(prefix + "a.bin"));
        client.deleteFile(prefix + "b.bin");
        assertFalse(Files.exists(server.home.resolve(prefix + "b.bin")));
        client.createDirectory(prefix + "dir");
        assertTrue(Files.isDirectory(server.home.resolve(prefix + "dir")));
        client.changeDirectory(prefix + "dir");
        assertEquals("/" + prefix + "dir", client.getRemoteDirectory());
        client.changeToParentDirectory();
        client.deleteDirectory(prefix + "dir");
        assertFalse(Files.exists(server.home.resolve(prefix + "dir")));
        client.disconnect();
        assertFalse(client.isConnected());
    }

    @Test
    void operationsOverFtp() throws Exception {
        operations(client(Protocol.FTP), "ftp-");
    }

    @Test
    void operationsOverExplicitFtps() throws Exception {
        operations(client(Protocol.FTPS_EXPLICIT), "ftps-");
    }

    @Test
    void aUrlsUserAndPasswordArePercentDecoded() throws Exception {
        String url = "ftp://us%65r:s%65cret@127.0.0.1:" + server.port + "/url.txt";
        try (OutputStream out = SecureFileTransferClient.uploadURLStream(url)) {
            out.write("by url".getBytes());
        }
        try (InputStream in = SecureFileTransferClient.downloadURLStream(url)) {
            assertEquals("by url", new String(in.readAllBytes()));
        }
    }

    @Test
    void sftpRefusesWithoutALicence() throws Exception {
        SecureFileTransferClient client = client(Protocol.SFTP);
        RuntimeException ex = assertThrows(RuntimeException.class, client::connect);
        assertEquals("Failed to read license file - is license.jar in the CLASSPATH?", ex.getMessage());
        assertFalse(client.isConnected());
    }

    @Test
    void settingsCanNotChangeWhileConnected() throws Exception {
        SecureFileTransferClient client = client(Protocol.FTP);
        assertThrows(FTPException.class, client::directoryList);
        client.connect();
        assertThrows(FTPException.class, () -> client.setRemoteHost("localhost"));
        assertThrows(FTPException.class, client::connect);
        client.disconnect();
    }

    @Test
    void asynchronousTransfersTellTheirCallbacksAndErrors() throws Exception {
        SecureConnectionContext context = new SecureConnectionContext();
        context.setRemoteHost("127.0.0.1");
        context.setRemotePort(server.port);
        context.setUserName("user");
        context.setPassword("secret");
        AsyncFileTransferClientImpl async = new AsyncFileTransferClientImpl(context, 2, 2);
        BlockingQueue<Object> heard = new ArrayBlockingQueue<>(10);
        async.addErrorListener(new ErrorListener() {
            public void onError(AsyncResult result, Throwable t) {
                heard.add(t);
            }
        });
        async.connectAsync(null, null, null).endAsync();
        Path local = local("async.bin", 70000);
        async.uploadFileAsync(null, local.toString(), "async.bin", WriteMode.OVERWRITE, r -> heard.add(r), null);
        Object uploaded = heard.poll(10, TimeUnit.SECONDS);
        assertTrue(((AsyncResult)uploaded).isSuccessful());
        Path back = dir.resolve("async-back.bin");
        async.downloadFileAsync(null, "async.bin", back.toString(), WriteMode.OVERWRITE, r -> heard.add(r), null);
        DownloadFileResult downloaded = (DownloadFileResult)heard.poll(10, TimeUnit.SECONDS);
        assertTrue(downloaded.isSuccessful());
        assertArrayEquals(Files.readAllBytes(local), Files.readAllBytes(back));

        DownloadFileResult missing = async.downloadFileAsync(null, "missing.bin", dir.resolve("m").toString(),
                WriteMode.OVERWRITE, null, null);
        Object error = heard.poll(10, TimeUnit.SECONDS);
        assertSame(error, assertThrows(FTPException.class, missing::endAsync));
        assertThrows(FTPException.class, () -> async.downloadFileAsync(null, "a", "b", WriteMode.APPEND, null, null));
        async.disconnectAsync(null, false, null, null).endAsync();
        assertFalse(async.isConnected());
    }

    @Test
    void multipleTransfersMatchAWildcard() throws Exception {
        Path out = Files.createDirectories(dir.resolve("out"));
        for (String name : new String[] { "one.txt", "two.txt", "skip.dat" })
            Files.writeString(out.resolve(name), name);
        SecureFileTransferClient client = client(Protocol.FTP);
        client.connect();
        client.uploadMultiple(out.toString(), "multi", "*.txt", false);
        assertEquals(Arrays.asList("one.txt", "two.txt"), sorted(server.home.resolve("multi")));
        Files.writeString(out.resolve("four.txt"), "four.txt");
        client.uploadMultiple(out.toString(), "multi", "*.txt", false);
        assertEquals(Arrays.asList("four.txt", "one.txt", "two.txt"), sorted(server.home.resolve("multi")));
        Path in = dir.resolve("in");
        client.downloadMultiple("multi", in.toString(), "t*.txt", false);
        assertEquals(Arrays.asList("two.txt"), sorted(in));
        assertEquals("two.txt", Files.readString(in.resolve("two.txt")));
        client.disconnect();
    }

    static java.util.List<String> sorted(Path folder) throws Exception {
        try (java.util.stream.Stream<Path> files = Files.list(folder)) {
            return files.map(p -> p.getFileName().toString()).sorted().collect(java.util.stream.Collectors.toList());
        }
    }
}
