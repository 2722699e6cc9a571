/*
 * Checks that SSHFTPClient, SCPClient and the static SSHFTPClient.getHostPublicKey each throw a
 * RuntimeException with a licence message. The cases are no licence, a made-up 64-character key,
 * and a dash-separated key. License details are static and shared by the JVM, so the AfterEach
 * sets them back to null.
 */
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.util.license.License;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.*;

/** The SFTP and SCP clients check the licence at construction; none can pass here. */
class LicenceRefusalTest {

    @AfterEach
    void noLicence() {
        License.setLicenseDetails(null, null);
    }

    @Test
    void withoutALicenceTheClientsRefuse() {
        // All three entry points run in turn with no licence set, and the message must match
        // exactly.
        for (Executable make : new Executable[] {SSHFTPClient::new, SCPClient::new,
                () -> SSHFTPClient.getHostPublicKey("127.0.0.1", 22)}) {
            RuntimeException ex = assertThrows(RuntimeException.class, make);
            assertEquals("Failed to read license file - is license.jar in the CLASSPATH?", ex.getMessage());
        }
    }

    @Test
    void aMadeUpKeyIsRefused() {
        License.setLicenseDetails("Some Owner", "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567ABCDEFGHIJKLMNOPQRSTUVWXYZ234567");
        for (Executable make : new Executable[] {SSHFTPClient::new, SCPClient::new,
                () -> SSHFTPClient.getHostPublicKey("127.0.0.1", 22)}) {
            RuntimeException ex = assertThrows(RuntimeException.class, make);
            // For this key only the "Failed to read license: " prefix is checked, since the rest
            // of the message varies.
            assertTrue(ex.getMessage().startsWith("Failed to read license: "), ex.getMessage());
        }
    }

    @Test
    void aKeyOfTheOtherFormIsRefused() {
        // A dash-separated key gives "Invalid license key" instead; this is checked only for
        // SCPClient.
        License.setLicenseDetails("Some Owner", "1234-5678-9ABC");
        RuntimeException ex = assertThrows(RuntimeException.class, SCPClient::new);
        assertEquals("Invalid license key", ex.getMessage());
    }
}
