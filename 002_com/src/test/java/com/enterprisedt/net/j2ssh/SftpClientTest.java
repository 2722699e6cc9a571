/*
 * Tests j2ssh's SftpClient against a TestSshServer that serves a "remote" folder in the temp
 * directory. Each remote path can therefore be checked on disk through root. Each test connects
 * with a verification that accepts any host key, opens an SFTP client and disconnects at the end.
 * The tests cover upload and download with progress reports, listing, rename and remove, ASCII
 * line ends, copying a remote folder, error reply codes, and a failed password.
 */
package com.enterprisedt.net.j2ssh;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.j2ssh.authentication.AuthenticationProtocolState;
import com.enterprisedt.net.j2ssh.sftp.SftpFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class SftpClientTest {
    @TempDir
    static Path dir;
    static Path root;
    static TestSshServer server;

    @BeforeAll
    static void start() throws Exception {
        // The server's virtual file system maps "/" to this folder, so the remote "/work" is
        // root/work.
        root = Files.createDirectory(dir.resolve("remote"));
        server = new TestSshServer(root);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** Records what a transfer tells its monitor. */
    static class Progress implements FileTransferProgress {
        final List<String> events = new ArrayList<>();
        long last;
        public void started(long total, String remote) { events.add("started " + total); }
        public void progressed(long soFar) { last = soFar; }
        public void completed() { events.add("completed " + last); }
        public boolean isCancelled() { return false; }
        public void unCancel() { }
    }

    @Test
    void filesGoUpAndComeBackThroughThePasswordAuthenticatedClient() throws Exception {
        // The lambda accepts any host key; host checking is tested in SSHFTPValidatorTest.
        SshClient ssh = server.connect((host, key) -> true, "secret");
        SftpClient sftp = ssh.openSftpClient(null, 0);
        // Binary type keeps the bytes unchanged; the ASCII test below leaves the type unset.
        sftp.setType(FTPTransferType.BINARY);
        byte[] data = new byte[200000];
        new Random(7).nextBytes(data);
        File local = dir.resolve("up.bin").toFile();
        Files.write(local.toPath(), data);

        sftp.mkdir("work");
        sftp.cd("work");
        assertEquals("/work", sftp.pwd());
        Progress progress = new Progress();
        sftp.put(local.getAbsolutePath(), "a.bin", progress, false, false);
        // Traced for this file: the expected events are "started 200000" then "completed 200000".
        assertEquals(List.of("started " + data.length, "completed " + data.length), progress.events);
        assertArrayEquals(data, Files.readAllBytes(root.resolve("work/a.bin")));

        List<String> names = new ArrayList<>();
        for (Object f : sftp.ls())
            names.add(((SftpFile) f).getFilename());
        assertTrue(names.contains("a.bin"), names.toString());

        sftp.rename("a.bin", "b.bin");
        File back = dir.resolve("down.bin").toFile();
        progress = new Progress();
        sftp.get("b.bin", back.getAbsolutePath(), progress, false);
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        assertEquals(List.of("started " + data.length, "completed " + data.length), progress.events);

        // The file is removed first and the folder then from its parent, so "work" is empty when
        // removed.
        sftp.rm("b.bin");
        sftp.cd("..");
        sftp.rm("work");
        assertFalse(Files.exists(root.resolve("work")));
        sftp.quit();
        ssh.disconnect();
    }

    @Test
    void asciiTransfersWriteTheRemoteLineEnd() throws Exception {
        SshClient ssh = server.connect((host, key) -> true, "secret");
        SftpClient sftp = ssh.openSftpClient(null, 0);
        File local = dir.resolve("text.txt").toFile();
        // Without setType the upload converts line ends: the local "one\r\ntwo\n" arrives as
        // "one\ntwo\n".
        Files.write(local.toPath(), "one\r\ntwo\n".getBytes(StandardCharsets.US_ASCII));
        sftp.put(local.getAbsolutePath(), "text.txt", null, false, false);
        assertEquals("one\ntwo\n", Files.readString(root.resolve("text.txt")));
        sftp.rm("text.txt");
        ssh.disconnect();
    }

    @Test
    void aRemoteFolderIsCopiedIntoARelativeLocalFolderAndAnEmptyOneRemoved() throws Exception {
        SshClient ssh = server.connect((host, key) -> true, "secret");
        SftpClient sftp = ssh.openSftpClient(null, 0);
        Files.createDirectories(root.resolve("reports"));
        Files.writeString(root.resolve("reports/r.txt"), "report");
        Files.createDirectories(dir.resolve("copies"));
        // lcd sets the local base, so the relative "copies" resolves under dir. The remote folder
        // is recreated inside it, giving copies/reports/r.txt.
        sftp.lcd(dir.toString());
        sftp.copyRemoteDirectory("reports", "copies", false, false, true, null);
        assertEquals("report", Files.readString(dir.resolve("copies/reports/r.txt")));

        sftp.mkdir("empty");
        sftp.rm("empty", false, false);
        assertFalse(Files.exists(root.resolve("empty")));
        ssh.disconnect();
    }

    @Test
    void aMissingFileIsReplyCode2AndAWrongPasswordFails() throws Exception {
        SshClient ssh = server.connect((host, key) -> true, "secret");
        SftpClient sftp = ssh.openSftpClient(null, 0);
        FTPException ex = assertThrows(FTPException.class, () -> sftp.stat("nothing-here"));
        // A missing path gives an FTPException with reply code 2, the SFTP status for no such
        // file.
        assertEquals(2, ex.getReplyCode());
        ssh.disconnect();

        // connect does not fail on a wrong password, because TestSshServer.connect discards the
        // result of authenticate. The FAILED state is seen only on the second, explicit attempt.
        SshClient refused = server.connect((host, key) -> true, "wrong");
        com.enterprisedt.net.j2ssh.authentication.PasswordAuthenticationClient auth =
                new com.enterprisedt.net.j2ssh.authentication.PasswordAuthenticationClient();
        auth.setUsername("user");
        auth.setPassword("wrong");
        assertEquals(AuthenticationProtocolState.FAILED, refused.authenticate(auth));
        refused.disconnect();
    }
}
