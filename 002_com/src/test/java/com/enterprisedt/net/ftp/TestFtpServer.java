/*
 * Starts an Apache FtpServer for tests and exposes its home folder, ports and certificate paths as
 * final fields. The constructor creates the home folder, and with TLS first runs keytool to make
 * two key pairs in one PKCS12 keystore and export each as PEM. It then builds one listener, or two
 * with TLS, on port 0 and registers a single write-permitted user through a properties-file user
 * manager. It starts the server and then reads the ports the listeners bound. Callers call stop
 * when done.
 */
package com.enterprisedt.net.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * An in-JVM FTP server on 127.0.0.1 for the tests: user "user", password "secret", home in the given folder. With TLS,
 * the plain port also takes explicit FTPS, a second port implicit FTPS, and the server's certificate (made by
 * keytool) is in server.pem; other.pem is another certificate with the same name.
 */
public class TestFtpServer {

    public final Path home;

    public final FtpServer server;

    public final int port;

    public final int implicitPort;

    public final String serverPem;

    public final String otherPem;

    public TestFtpServer(Path dir, boolean tls) throws Exception {
        home = Files.createDirectories(dir.resolve("home"));
        FtpServerFactory serverFactory = new FtpServerFactory();
        SslConfigurationFactory ssl = null;
        // Both PEM paths are set even without TLS; in that case nothing is written to them.
        serverPem = dir.resolve("server.pem").toString();
        otherPem = dir.resolve("other.pem").toString();
        if (tls) {
            String keystore = dir.resolve("server.p12").toString();
            for (String alias : new String[] { "ftps", "other" }) {
                keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                        "-validity", "2", "-keystore", keystore, "-storetype", "PKCS12", "-storepass", "secret");
                keytool("-exportcert", "-rfc", "-alias", alias, "-keystore", keystore, "-storepass", "secret",
                        "-file", alias.equals("ftps") ? serverPem : otherPem);
            }
            ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(new java.io.File(keystore));
            ssl.setKeystorePassword("secret");
            ssl.setKeyAlias("ftps");
        }
        // Without TLS only the "default" listener exists. With TLS, "default" is the
        // explicit-capable plain port (implicit false) and "implicit" is the second port.
        for (boolean implicit : tls ? new boolean[] { false, true } : new boolean[] { false }) {
            ListenerFactory listenerFactory = new ListenerFactory();
            listenerFactory.setServerAddress("127.0.0.1");
            listenerFactory.setPort(0);
            if (tls) {
                // ssl is non-null here, because it is built only when tls is true; each listener
                // gets its own configuration from the same factory.
                listenerFactory.setSslConfiguration(ssl.createSslConfiguration());
                listenerFactory.setImplicitSsl(implicit);
            }
            serverFactory.addListener(implicit ? "implicit" : "default", listenerFactory.createListener());
        }
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        // createFile fails if users.properties already exists, so one directory can hold only one
        // server built this way.
        userManagerFactory.setFile(Files.createFile(dir.resolve("users.properties")).toFile());
        UserManager userManager = userManagerFactory.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        userManager.save(user);
        serverFactory.setUserManager(userManager);
        server = serverFactory.createServer();
        server.start();
        // Both listeners asked for port 0, so the port the OS chose is read from the listener
        // after start.
        port = serverFactory.getListener("default").getPort();
        // -1 marks that there is no implicit listener when tls is false.
        implicitPort = tls ? serverFactory.getListener("implicit").getPort() : -1;
    }

    /**
     * Runs the JDK's own keytool from java.home. stderr is merged into stdout, so all of keytool's
     * output becomes the assertion message when the exit code is not 0. The output is read before
     * waitFor.
     */
    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), output);
    }

    public void stop() {
        server.stop();
    }
}
