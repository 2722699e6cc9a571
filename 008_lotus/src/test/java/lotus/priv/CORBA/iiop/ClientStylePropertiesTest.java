/*
 * Checks how ClientStyleProperties builds an ORB's settings from defaults, from a properties file
 * given as a URL and from an updates map. Values in the file win over defaults, but values that
 * fail its checks keep the default. The enable keys in updates choose the security mechanisms, and
 * the chosen QOP model sets the six perform flags that qop reads.
 */
package lotus.priv.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientStylePropertiesTest {

    private static final String P = "lotus.priv.CORBA.";

    @TempDir
    Path dir;

    /**
     * Writes the text to a new file in the test's temporary folder and returns its file: URI, the
     * form ClientStyleProperties takes as its properties URL.
     */
    private String file(String text) throws Exception {
        Path f = Files.createTempFile(dir, "orb", ".properties");
        Files.writeString(f, text);
        return f.toUri().toString();
    }

    /** The six QOP flags in order: client auth, server auth, replay, sequence, integrity, confidentiality. */
    private static String qop(Properties p) {
        StringBuilder sb = new StringBuilder();
        // Every flag must be set, since a missing one makes getProperty return null and equals
        // throw; the result reads like YYYYYn, where all flags but confidentiality are on.
        for (String k : new String[] {"performClientAuthentication", "performServerAuthentication",
                "performMessageReplayDetection", "performMessageOutOfSequenceDetection", "performMessageIntegrity",
                "performMessageConfidentiality"})
            sb.append(p.getProperty(P + k).equals("yes") ? 'Y' : 'n');
        return sb.toString();
    }

    @Test
    void defaultsWithoutFileOrUpdates() {
        // With no URL and no updates the defaults stand, with Type 1 SSL on; the last line shows
        // that a URL that cannot be read ("no url") also leaves the defaults.
        ClientStyleProperties p = new ClientStyleProperties(null, null);
        assertEquals("no", p.getProperty(P + "securityEnabled"));
        assertEquals("60", p.getProperty(P + "loginTimeout"));
        assertEquals("30003", p.getProperty(P + "SSLSingleSignOnPort"));
        assertTrue(p.Type1SSLSecurityIsEnabled());
        assertEquals("YYYYYn", qop(p));
        assertEquals("60", new ClientStyleProperties("no url", null).getProperty(P + "loginTimeout"));
    }

    @Test
    void theFileOverridesAndInvalidValuesFallBack() throws Exception {
        ClientStyleProperties p = new ClientStyleProperties(file(P + "loginTimeout=600\n" + P + "loginSource=environment\n"
                + P + "SSLSingleSignOnPort=32769\n" + P + "SSLV3SessionTimeout=soon\n" + P + "securityEnabled=YES\n"
                + P + "standardPerformQOPModels=confidentiality\n" + "domino.keystore=/ks.jks\n"), null);
        assertEquals("600", p.getProperty(P + "loginTimeout"));
        assertEquals("environment", p.getProperty(P + "loginSource"));
        // 32769 is refused and the default 30003 stays; so do 86400 for the non-numeric session
        // timeout and "no" for "YES", which the upper case does not turn on.
        assertEquals("30003", p.getProperty(P + "SSLSingleSignOnPort"));
        assertEquals("86400", p.getProperty(P + "SSLV3SessionTimeout"));
        assertEquals("no", p.getProperty(P + "securityEnabled"));
        // A key outside the lotus.priv.CORBA prefix is kept as the file gives it.
        assertEquals("/ks.jks", p.getProperty("domino.keystore"));
        assertEquals("YYYYYY", qop(p));
    }

    @Test
    void updateKeysSetTheMechanisms() throws Exception {
        Properties updates = new Properties();
        updates.setProperty(P + "EnableType1SSLSecurity", "no");
        updates.setProperty(P + "EnableDCESecurity", "yes");
        updates.setProperty(P + "SSLTypeIServerAssociationEnabled", "yes");
        ClientStyleProperties p = new ClientStyleProperties(file(P + "standardPerformQOPModels=integrity\n"), updates);
        // Updates turn Type 1 SSL off and DCE on, and with the integrity model the flags are
        // YYnnYn: both authentications and integrity, no replay or sequence detection and no
        // confidentiality.
        assertFalse(p.Type1SSLSecurityIsEnabled());
        assertEquals("yes", p.getProperty(P + "DCEServerAssociationEnabled"));
        assertEquals("YYnnYn", qop(p));

        updates.setProperty(P + "EnableDCESecurity", "no");
        // With both DCE and Type 1 SSL off the same updates leave every flag off, even with no
        // file.
        assertEquals("nnnnnn", qop(new ClientStyleProperties(null, updates)));
    }

    @Test
    void theAdvancedModelKeepsOnlyAllowedFlagCombinations() throws Exception {
        String advanced = P + "standardPerformQOPModels=advanced\n" + P + "performMessageConfidentiality=yes\n";
        // The advanced model takes the file's own flags as a whole: confidentiality on with the
        // rest at default gives all six, while also setting integrity to no gives nYYYYn, not a
        // plain integrity-off string.
        assertEquals("YYYYYY", qop(new ClientStyleProperties(file(advanced), null)));
        assertEquals("nYYYYn", qop(new ClientStyleProperties(file(advanced + P + "performMessageIntegrity=no\n"), null)));
        Properties both = new Properties();
        both.setProperty(P + "EnableDCESecurity", "yes");
        // DCE on as well as the default Type 1 SSL, with integrity and confidentiality both off,
        // gives YYYYnn.
        assertEquals("YYYYnn", qop(new ClientStyleProperties(file(advanced + P + "performMessageIntegrity=no\n"
                + P + "performMessageConfidentiality=no\n"), both)));
        both.setProperty(P + "EnableType1SSLSecurity", "no");
        // With Type 1 SSL off and only DCE on, the advanced file's flags come down to YYnnnn.
        assertEquals("YYnnnn", qop(new ClientStyleProperties(file(advanced), both)));
    }
}
