/*
 * Runs the licence mains with no licence available, and then with a licence file whose key does
 * not validate, and checks that each writes its reason to stderr.
 */
package com.enterprisedt.util.license;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The licence demo mains report why there is no valid licence. */
class LicenceMainsTest {

    /**
     * Captures System.err while main runs and restores it in finally, even when main throws.
     */
    private static String stderrOf(Runnable main) {
        PrintStream saved = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            main.run();
        } finally {
            System.setErr(saved);
        }
        return err.toString();
    }

    @Test
    void theMainsReportTheRefusal(@TempDir Path dir) throws Exception {
        assertTrue(stderrOf(() -> LicensePropertiesFactory.main(new String[0]))
                .contains("Failed to read license file - is license.jar in the CLASSPATH?"));
        assertTrue(stderrOf(() -> LicenseProperties.main(new String[0]))
                .contains("Unable to read license file. Is license.jar in the CLASSPATH?"));

        Path file = dir.resolve("edtlicense.properties");
        // The file is well formed but its key fails, so the reported reason is the key itself
        // rather than an unreadable file.
        Files.writeString(file, "license.owner=Some Owner\nlicense.key=1234-5678\nlicense.product=edtftpjpro\n");
        assertTrue(stderrOf(() -> LicenseProperties.main(new String[] {file.toString()}))
                .contains("Invalid license key"));
    }
}
