/*
 * Tests ScriptEngine in two ways: whole scripts are fed through a StringReader, and single
 * commands go through runCommand. The checks cover the CommandResult list, the engine's settings
 * and the files the FTP server writes. One plain-FTP TestFtpServer is started for the class in a
 * shared temp directory and stopped after all tests, so the tests share its home folder.
 */
package com.enterprisedt.net.ftp.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.enterprisedt.net.ftp.TestFtpServer;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scripts run by the ScriptEngine against an in-JVM FTP server on 127.0.0.1.
 */
class ScriptEngineTest {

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
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void scriptRunsEachCommandOnTheServer() throws Exception {
        Path local = Files.createDirectories(dir.resolve("local"));
        Files.write(local.resolve("report.txt"), "hello".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(home.resolve("old"));
        // Settings can be written as "name=value" or, as for port, "name value". localdir is where
        // put finds report.txt.
        String script = "set user=user\n"
            + "set password=secret\n"
            + "set host=127.0.0.1\n"
            + "set port " + port + "\n"
            + "set protocol=ftp\n"
            + "set localdir=" + local + "\n"
            + "\n"
            + "open\n"
            + "put report.txt\n"
            + "rename report.txt done.txt\n"
            + "pwd\n"
            + "quote MKD made\n"
            + "debug=on\n"
            + "site ZONE\n"
            + "rmdir old\n"
            + "quit\n";
        List results = new ScriptEngine().executeScript(new StringReader(script));

        // The script has 16 lines but the blank line yields no result, so 15 remain. Traced: the
        // six sets are results 0 to 5, open is 6, put 7, rename 8, pwd 9, quote 10, debug 11, site
        // 12, rmdir 13, quit 14.
        assertEquals(15, results.size());
        for (Object result : results)
            assertFalse(((CommandResult)result).isError(), ((CommandResult)result).getShellOutput());
        assertEquals(1, ((CommandResult)results.get(7)).getUploadCount());
        assertEquals("hello", new String(Files.readAllBytes(home.resolve("done.txt")), StandardCharsets.UTF_8));
        assertFalse(Files.exists(home.resolve("report.txt")));
        // The FTP user's home is the server root, so pwd after login answers "/".
        assertEquals("/", ((CommandResult)results.get(9)).getShellOutput());
        assertTrue(((CommandResult)results.get(10)).getShellOutput().startsWith("257"));
        assertTrue(Files.isDirectory(home.resolve("made")));
        String site = ((CommandResult)results.get(12)).getShellOutput();
        // The SITE output is expected to start with the sent command after "---> ", then the
        // server's 200 reply.
        assertTrue(site.startsWith("---> SITE ZONE\n\r200"), site);
        assertTrue(site.endsWith("site succeeded"), site);
        assertFalse(Files.exists(home.resolve("old")));
        assertEquals("Successfully closed connection", ((CommandResult)results.get(14)).getMessage());
    }

    @Test
    void recordWritesTheCommandsRunUntilStop() throws Exception {
        Path record = dir.resolve("recorded.txt");
        // Only commands after record and before stop reach the file. Traced: set a=1 is before
        // record and set c=3 is after stop, which leaves "set b=2" and "version".
        String script = "set a=1\n"
            + "record " + record + "\n"
            + "set b=2\n"
            + "version\n"
            + "stop\n"
            + "set c=3\n";
        new ScriptEngine().executeScript(new StringReader(script));

        assertEquals(List.of("set b=2", "version"), Files.readAllLines(record));
    }

    @Test
    void errors() throws Exception {
        ScriptEngine engine = new ScriptEngine();
        // No open has run on this engine, so pwd is refused before anything is sent.
        CommandResult result = engine.runCommand("pwd");
        assertTrue(result.isError());
        assertEquals("Not connected - open a connection before 'pwd'", result.getShellOutput());

        result = engine.runCommand("frobnicate now");
        assertTrue(result.isError());
        assertEquals("Unknown command 'frobnicate'", result.getShellOutput());

        // A non-numeric port is an error and leaves the port at 0.
        result = engine.runCommand("set port=twenty");
        assertTrue(result.isError());
        assertEquals(0, engine.getPort());

        // An SFTP open fails at the licence check with the message LicenceRefusalTest expects for
        // no licence at all.
        engine.runCommand("set protocol=sftp");
        engine.runCommand("set host=127.0.0.1");
        result = engine.runCommand("open");
        assertTrue(result.isError());
        assertTrue(result.getShellOutput().endsWith("Failed to read license file - is license.jar in the CLASSPATH?"),
            result.getShellOutput());

        // the script stops at the first error; a line with '=' is a set command
        List results = engine.executeScript(new StringReader("user=anna\nrmdir x\nb=2\n"));
        // Traced: "user=anna" runs as a set and succeeds, and "rmdir x" fails. The script stops
        // there, so there are two results, the user is anna, and b is never set.
        assertEquals(2, results.size());
        assertEquals("anna", engine.getUser());
        assertNull(engine.getVariable("b"));
    }

    @Test
    void versionPrintsTheVersion() {
        String version = new ScriptEngine().runCommand("version").getShellOutput();
        // The expected form is a leading digit with no spaces, then " (built " and a four-digit
        // year followed by a dash.
        assertTrue(version.matches("\\d[^ ]* \\(built \\d{4}-.*\\)"), version);
    }
}
