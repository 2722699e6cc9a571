/*
 * Holds the application's configuration as one static Properties set and turns its string entries
 * into typed values for the other modules. Plaintext settings are installed first, then secret
 * entries are merged on top, and every getter reads from that shared set by the parameter's config
 * name. Numeric getters parse on each call and convert units. The TLS getters build key and trust
 * managers from key store files once and keep them in static fields for later calls.
 * checkKonfiguration validates the mandatory URLs at startup and ends the process on a bad value.
 */
package com.ibm.de.komle.cm.conf;

import static com.ibm.de.komle.cm.conf.CmPropertyProvider.Parameter.*;

import com.ibm.de.komle.cm.conf.CmSecretsProvider.SecretsParameter;
import com.ibm.de.komle.cm.logger.FehlerLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/*
* wrapper for properties and secrets from config
* for use by the various modules
*/

public final class Konfiguration {
    /**
     * Codes returned by the login type getters: SMTP yields LOGIN_LOGIN or LOGIN_PLAIN, and POP3
     * yields LOGIN_PLAIN or LOGIN_USER_PASS.
     */
    public static final int LOGIN_LOGIN = 0;
    public static final int LOGIN_PLAIN = 1;
    public static final int LOGIN_USER_PASS = 2;

    /**
     * Shared store for plaintext and secret entries alike; setPlaintextParameter replaces it
     * wholesale and setSecretsParameter adds to it.
     */
    private static Properties properties = new Properties();

    /**
     * Lazily built TLS material, set only after a successful load and never cleared. A later
     * configuration change does not replace an object already cached, and a failed load leaves the
     * field null so the next call tries again.
     */
    private static X509Certificate konnektorCert = null;
    private static KeyManager[] konnektorKey = null;
    private static KeyManager[] smtpClientKey = null;
    private static TrustManager[] smtpClientTrust = null;
    private static KeyManager[] smtpServerKey = null;
    private static KeyManager[] pop3ClientKey = null;
    private static TrustManager[] pop3ClientTrust = null;
    private static KeyManager[] pop3ServerKey = null;

    /**
     * Replaces the whole store and drops anything merged before, so this must run before
     * setSecretsParameter.
     */
    public static void setPlaintextParameter(CmPropertyProvider cmPlaintextConfig) {
        properties = cmPlaintextConfig.getProperties();
    }

    /**
     * Merges the secrets into the current store; a secret with the same config name as a plaintext
     * entry overwrites it.
     */
    public static void setSecretsParameter(CmSecretsProvider cmSecConfig) {
        properties.putAll(cmSecConfig.getProperties());
    }

    /**
     * Returns null when the key is absent; each caller decides whether that means unset, a default
     * or an error.
     */
    private static String getPropByParameter(CmPropertyProvider.Parameter param) {
        return properties.getProperty(param.getConfigName());
    }

    /**
     * Secret parameters are looked up in the same store as plaintext ones.
     */
    private static String getPropByParameter(CmSecretsProvider.SecretsParameter param) {
        return properties.getProperty(param.getConfigName());
    }

    /**
     * Integer.parseInt throws NumberFormatException when the entry is missing or not a number, so
     * the port must be configured.
     */
    public static int getSMTPPort() {
        String s = getPropByParameter(PORT_SMTP);
        return Integer.parseInt(s);
    }

    public static int getPOP3Port() {
        String s = getPropByParameter(PORT_POP3);
        return Integer.parseInt(s);
    }

    public static int getMgmtPort() {
        String s = getPropByParameter(PORT_MGMT);
        return Integer.parseInt(s);
    }

    /**
     * Configured in seconds and returned in milliseconds, e.g. 30 becomes 30000. A missing entry
     * throws NumberFormatException, and values above 2147483 seconds wrap around in int
     * arithmetic.
     */
    public static int getTimeoutKonnektor() {
        String s = getPropByParameter(KONNEKTOR_TIMEOUT);
        int sek = Integer.parseInt(s);

        return sek * 1000;
    }

    /**
     * Converts seconds to milliseconds in the same way as the konnektor timeout.
     */
    public static int getTimeoutSMTPClient() {
        String s = getPropByParameter(SMTP_TIMEOUT_CLIENT);
        int sek = Integer.parseInt(s);

        return sek * 1000;
    }

    public static int getTimeoutSMTPServer() {
        String s = getPropByParameter(SMTP_TIMEOUT_SERVER);
        int sek = Integer.parseInt(s);

        return sek * 1000;
    }

    public static int getTimeoutPOP3Client() {
        String s = getPropByParameter(POP3_TIMEOUT_CLIENT);
        int sek = Integer.parseInt(s);

        return sek * 1000;
    }

    public static int getTimeoutPOP3Server() {
        String s = getPropByParameter(POP3_TIMEOUT_SERVER);
        int sek = Integer.parseInt(s);

        return sek * 1000;
    }

    /**
     * Returned as configured, with no unit conversion, unlike the timeout getters.
     */
    public static int getTimeToLiveCertCache() {
        String s = getPropByParameter(TTL_ENC_CERT);
        return Integer.parseInt(s);
    }

    public static int getTimeToLiveICCSNCache() {
        String s = getPropByParameter(TTL_EMAIL_ICCSN);
        return Integer.parseInt(s);
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case; null or any other text gives
     * false.
     */
    public static boolean isPerformanceLogEnabled() {
        String s = getPropByParameter(PROT_PERF);

        return Boolean.parseBoolean(s);
    }

    public static String getKonnektorIpAddress() {
        String[] ipport = getKonnektorURL().split("/")[2].split(":");
        return ipport[0];
    }

    public static String getKonnektorURL() {
        return getPropByParameter(KONNEKTOR_URI);
    }

    // none|basic|cert
    // no auth, password only (from session/input), certificate-file-based
    public static String getTlsAuthKonnektor() {
        String s = getPropByParameter(TLS_AUTH_KONNEKTOR);

        // Anything other than none or basic, in any case, maps to cert. That includes a missing
        // entry, because equalsIgnoreCase(null) is false: "Basic" gives "basic", while "CERT" or
        // null gives "cert".
        if (!"none".equalsIgnoreCase(s) && !"basic".equalsIgnoreCase(s)) {
            return "cert";
        }

        // s is non-null here; lowercasing normalises the two accepted values so callers can
        // compare them with equals.
        return s.toLowerCase();
    }

    public static String getKonnektorKeyFileName() {
        return getPropByParameter(KONNEKTOR_KEYFILE);
    }

    public static KeyManager[] getKonnektorKey() {
        // Returns the cached managers without re-checking the mode or re-reading the file.
        if (konnektorKey != null) {
            return konnektorKey;
        }

        // can of course only happen if TlsAuth != none
        if (!"none".equals(getTlsAuthKonnektor())) {
            // Both entries are required in this branch, which covers basic as well as cert mode
            // because only none is excluded.
            String keyFile = getPropByParameter(KONNEKTOR_KEYFILE);
            String keyPin   = getPropByParameter(KONNEKTOR_KEYPIN);

            // Missing settings are logged as fatal but only reported to the caller as null;
            // nothing is cached, so each call logs again.
            if (keyFile == null || keyFile.isEmpty()) {
                FehlerLogger.writeFehlerLogFatal("" + Thread.currentThread().getId(), "no konnektor_keyfile for cert-based authentication on konnektor given");
                return null;
            }

            if (keyPin == null || keyPin.isEmpty()) {
                FehlerLogger.writeFehlerLogFatal("" + Thread.currentThread().getId(), "no konnektor_keypin for cert-based authentication on konnektor given");
                return null;
            }

            // The PIN unlocks both the PKCS12 store and the private key inside it, and the SunX509
            // key managers then present that key during the TLS handshake. Try-with-resources
            // closes the stream whether loading succeeds or fails.
            try (FileInputStream fis = new FileInputStream(keyFile)) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(fis, keyPin.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, keyPin.toCharArray());
                konnektorKey = kmf.getKeyManagers();
            } catch (Exception exc) {
                FehlerLogger.writeFehlerLog("" + Thread.currentThread().getId(), "error in reading keys for cert-based konnektor authentication", exc);
                return null;
            }

            return konnektorKey;
        }

        // if not used or unset, of course no error here..
        return null;
    }

    public static String getKonnektorUsername() {
        return getPropByParameter(KONNEKTOR_USERNAME);
    }

    public static String getKonnektorUserPin() {
        return getPropByParameter(KONNEKTOR_USERPIN);
    }

    public static X509Certificate getKonnektorCertificate() {
        // Unset or empty means no certificate and returns null. This check runs before the cache,
        // so a cached certificate is returned only while the entry is still set.
        if (getPropByParameter(KONNEKTOR_CERTIFICATE) == null) {
            // nothing set at all is okay if connecting is only based on 'convenience' configs
            return null;
        }

        if (getPropByParameter(KONNEKTOR_CERTIFICATE).isEmpty()) {
            // hence empty string counts as 'not set'
            return null;
        }

        if (konnektorCert != null) {
            return konnektorCert;
        }

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Reads the whole file and parses one X.509 certificate from its bytes.
            byte[] b = Files.readAllBytes(new File(getPropByParameter(KONNEKTOR_CERTIFICATE)).toPath());
            konnektorCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(b));
        } catch (Exception exc) {
            FehlerLogger.writeFehlerLog("" + Thread.currentThread().getId(), "error in reading konnektor certificate", exc);
            return null;
        }

        return konnektorCert;
    }

    public static String getLDAPURL() {
        return getPropByParameter(LDAP_URL);
    }

    /**
     * Returns null when no client key file is configured; otherwise loads a PKCS12 store with the
     * secret PIN, caches the managers and returns them. Unlike the konnektor key, failures are
     * logged and rethrown. For example, a missing PIN makes toCharArray throw
     * NullPointerException, which is logged and propagated.
     */
    public static KeyManager[] getSMTPKeyClient() throws Exception {
        if (getPropByParameter(SMTP_KEYFILE_CLIENT) == null) {
            return null;
        }

        if (getPropByParameter(SMTP_KEYFILE_CLIENT).isEmpty()) {
            return null;
        }

        if (smtpClientKey != null) {
            return smtpClientKey;
        }

        try {
            String keyPIN = getPropByParameter(SecretsParameter.SMTP_KEYPIN_CLIENT);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream fis = new FileInputStream(getPropByParameter(SMTP_KEYFILE_CLIENT))) {
                ks.load(fis, keyPIN.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, keyPIN.toCharArray());
                smtpClientKey = kmf.getKeyManagers();
                return smtpClientKey;
            }
        } catch (Exception exc) {
            FehlerLogger.writeFehlerLog("" + Thread.currentThread().getId(), "error in reading keys for SMTP client", exc);
            throw exc;
        }
    }

    public static boolean isSMTPTrustClientSet() {
        // Applies the same null-or-empty test that makes getSMTPTrustClient return null, without
        // loading the store.
        String val = getPropByParameter(SMTP_TRUSTFILE_CLIENT);

        if (val == null || val.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Builds a single trust manager that checks client certificates against the JKS store named by
     * the trust file entry, unlocked with the secret trust PIN. The loaded store is captured by
     * the anonymous class, so every later check uses the entries as read at this first call.
     */
    public static TrustManager[] getSMTPTrustClient() throws Exception {
        if (getPropByParameter(SMTP_TRUSTFILE_CLIENT) == null) {
            return null;
        }

        if (getPropByParameter(SMTP_TRUSTFILE_CLIENT).isEmpty()) {
            return null;
        }

        if (smtpClientTrust != null) {
            return smtpClientTrust;
        }

        try {
            String keyPIN = getPropByParameter(SecretsParameter.SMTP_TRUSTPIN_CLIENT);

            X509TrustManager xtm;
            KeyStore ks = KeyStore.getInstance("JKS");

            try (FileInputStream fis = new FileInputStream(getPropByParameter(SMTP_TRUSTFILE_CLIENT))) {
                ks.load(fis, keyPIN.toCharArray());

                xtm = new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            try {
                                // Only the first certificate of the presented chain is inspected.
                                // Its validity dates are checked first, so an expired or
                                // not-yet-valid certificate fails before any signature test.
                                certs[0].checkValidity();

                                boolean valid = false;

                                // Accepts the certificate if any store entry's public key verifies
                                // its signature; a failed verify for one entry is swallowed and
                                // the loop moves on to the next.
                                Enumeration<String> ala = ks.aliases();
                                while (ala.hasMoreElements()) {
                                    String alias = ala.nextElement();
                                    Certificate c = ks.getCertificate(alias);

                                    try {
                                        certs[0].verify(c.getPublicKey());
                                        valid = true;
                                    } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException ignored) {
                                    }
                                }

                                // Thrown when no entry matched, which includes an empty store.
                                if (!valid) {
                                    throw new CertificateException("no valid CA cert found");
                                }
                            } catch (Exception ex) {
                                // Every failure, including the date check and the no-match case,
                                // reaches the TLS layer as a CertificateException, which rejects
                                // the peer.
                                throw new CertificateException(ex);
                            }
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            // only client certificates are checked here
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            // Returning an empty array means no issuer names are advertised to
                            // clients.
                            return new X509Certificate[0];
                        }
                    };

                // Cached only after the store has loaded, so a failed load is retried on the next
                // call.
                smtpClientTrust = new TrustManager[1];
                smtpClientTrust[0] = xtm;

                return smtpClientTrust;
            }
        } catch (Exception exc) {
            FehlerLogger.writeFehlerLog("" + Thread.currentThread().getId(), "error in reading trusts for SMTP client", exc);
            throw exc;
        }
    }

    /**
     * Server-side counterpart of getSMTPKeyClient: null when unset, cached on success, logged and
     * rethrown on failure.
     */
    public static KeyManager[] getSMTPKeyServer() throws Exception {
        if (getPropByParameter(SMTP_KEYFILE_SERVER) == null) {
            return null;
        }

        if (getPropByParameter(SMTP_KEYFILE_SERVER).isEmpty()) {
            return null;
        }

        if (smtpServerKey != null) {
            return smtpServerKey;
        }

        try {
            String keyPIN = getPropByParameter(SecretsParameter.SMTP_KEYPIN_SERVER);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream fis = new FileInputStream(getPropByParameter(SMTP_KEYFILE_SERVER))) {
                ks.load(fis, keyPIN.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, keyPIN.toCharArray());
                smtpServerKey = kmf.getKeyManagers();
                return smtpServerKey;
            }
        } catch (Exception exc) {
            FehlerLogger.writeFehlerLog("" + Thread.currentThread().getId(), "error in reading keys for SMTP server", exc);
            throw exc;
        }
    }

    public static int getSMTPLoginType() {
        String s = getPropByParameter(SMTP_LOGIN_TYPE);
        // Only the exact upper-case "PLAIN" selects LOGIN_PLAIN; "plain", null or any other value
        // falls back to LOGIN_LOGIN.
        if ("PLAIN".equals(s)) {
            return LOGIN_PLAIN;
        }

        return LOGIN_LOGIN;
    }

    /**
     * Same as the SMTP client key but reads the POP3 entries; failures are logged and rethrown.
     */
    public static KeyManager[] getPOP3KeyClient() throws Exception {
        if (getPropByParameter(POP3_KEYFILE_CLIENT) == null) {
            return null;
        }

        if (getPropByParameter(POP3_KEYFILE_CLIENT).isEmpty()) {
            return null;
        }

        if (pop3ClientKey != null) {
            return pop3ClientKey;
        }

        try {
            String keyPIN = getPropByParameter(SecretsParameter.POP3_KEYPIN_CLIENT);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream fis = new FileInputStream(getPropByParameter(POP3_KEYFILE_CLIENT))) {
                ks.load(fis, keyPIN.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, keyPIN.toCharArray());
                pop3ClientKey = kmf.getKeyManagers();
                return pop3ClientKey;
            }
        } catch (Exception exc) {
            FehlerLogger.writeFehlerLog("" + Thread.currentThread().getId(), "error in reading keys for POP3 client", exc);
            throw exc;
        }
    }

    public static boolean isPOP3TrustClientSet() {
        // Applies the same null-or-empty test that makes getPOP3TrustClient return null, without
        // loading the store.
        String val = getPropByParameter(POP3_TRUSTFILE_CLIENT);

        if (val == null || val.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Same trust manager as for SMTP, built from the POP3 trust file and PIN and cached
     * separately.
     */
    public static TrustManager[] getPOP3TrustClient() throws Exception {
        if (getPropByParameter(POP3_TRUSTFILE_CLIENT) == null) {
            return null;
        }

        if (getPropByParameter(POP3_TRUSTFILE_CLIENT).isEmpty()) {
            return null;
        }

        if (pop3ClientTrust != null) {
            return pop3ClientTrust;
        }

        try {
            String keyPIN = getPropByParameter(SecretsParameter.POP3_TRUSTPIN_CLIENT);

            X509TrustManager xtm;
            KeyStore ks = KeyStore.getInstance("JKS");

            try (FileInputStream fis = new FileInputStream(getPropByParameter(POP3_TRUSTFILE_CLIENT))) {
                ks.load(fis, keyPIN.toCharArray());

                xtm = new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            try {
                                // As for SMTP, only certs[0] is checked: first its dates, then its
                                // signature against each stored entry's key.
                                certs[0].checkValidity();

                                boolean valid = false;

                                Enumeration<String> ala = ks.aliases();

                                while (ala.hasMoreElements()) {
                                    String alias = ala.nextElement();
                                    Certificate c = ks.getCertificate(alias);

                                    try {
                                        certs[0].verify(c.getPublicKey());
                                        valid = true;
                                    } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException ignored) {
                                    }
                                }

                                if (!valid) {
                                    throw new CertificateException("no valid CA cert found");
                                }
                            } catch (Exception ex) {
                                throw new CertificateException(ex);
                            }
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            // only client certificates are checked here
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    };

                pop3ClientTrust = new TrustManager[1];
                pop3ClientTrust[0] = xtm;

                return pop3ClientTrust;
            }
        } catch (Exception exc) {
            FehlerLogger.writeFehlerLog("" + Thread.currentThread().getId(), "error in reading trusts for POP3 client", exc);
            throw exc;
        }
    }

    /**
     * Unlike the other three key getters, this one declares no exception. On failure the error is
     * logged and null is returned, which callers cannot tell apart from an unset key file.
     */
    public static KeyManager[] getPOP3KeyServer() {
        if (getPropByParameter(POP3_KEYFILE_SERVER) == null) {
            return null;
        }

        if (getPropByParameter(POP3_KEYFILE_SERVER).isEmpty()) {
            return null;
        }

        if (pop3ServerKey != null) {
            return pop3ServerKey;
        }

        try {
            String keyPIN = getPropByParameter(SecretsParameter.POP3_KEYPIN_SERVER);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream fis = new FileInputStream(getPropByParameter(POP3_KEYFILE_SERVER))) {
                ks.load(fis, keyPIN.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, keyPIN.toCharArray());
                pop3ServerKey = kmf.getKeyManagers();
                return pop3ServerKey;
            }
        } catch (Exception exc) {
            FehlerLogger.writeFehlerLog("" + Thread.currentThread().getId(), "error in reading keys for POP3 server", exc);

            return null;
        }
    }

    public static int getPOP3LoginType() {
        String s = getPropByParameter(POP3_LOGIN_TYPE);
        // Only the exact value "SASL-PLAIN" selects LOGIN_PLAIN; anything else, including null,
        // gives LOGIN_USER_PASS.
        if ("SASL-PLAIN".equals(s)) {
            return LOGIN_PLAIN;
        }

        return LOGIN_USER_PASS;
    }

    public static String getNTPAddress() {
        return getPropByParameter(NTP_SERVER_ADDRESS);
    }

    public static int getNTPPeriod() {
        String s = getPropByParameter(NTP_PERIOD);

        int min = Integer.parseInt(s);

        // Configured in minutes and returned in milliseconds: 15 gives 15 * 60 * 1000 = 900000.
        // Values above 35791 minutes overflow int.
        return min * 60 * 1000;
    }

    public static boolean isKonnektorKonform() {
        // values are "true" or "false"
        String s = getPropByParameter(KONNEKTOR_IS_KONFORM);

        // Case-insensitive match; a missing entry or any other text yields false.
        if ("true".equalsIgnoreCase(s)) {
            return true;
        }

        return false;
    }

    public static boolean isFQDNCheckEnabled() {
        // values are "true" or "false"
        String s = getPropByParameter(FQDN_CHECK_ENABLED);

        // Case-insensitive match; a missing entry or any other text yields false.
        if ("true".equalsIgnoreCase(s)) {
            return true;
        }

        return false;
    }

    public static boolean isKonnektorKeyPinMissing() {
        // Only none needs no key PIN; in both basic and cert mode a null or empty KONNEKTOR_KEYPIN
        // reports true.
        if ("none".equals(getTlsAuthKonnektor())) {
            return false;
        }

        String val = getPropByParameter(KONNEKTOR_KEYPIN);

        if (val == null || val.isEmpty()) {
            return true;
        }

        return false;
    }

    public static boolean isKonnektorUserPinMissing() {
        // Checked only in basic mode; in none or cert mode the user PIN is never reported missing.
        if ("basic".equals(getTlsAuthKonnektor())) {
            String val = getPropByParameter(KONNEKTOR_USERPIN);

            if (val == null || val.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    public static boolean isPasswordInputNeededForTlsKonnektorAuth() {
        // In basic mode both PINs are checked, in cert mode only the key PIN, and in none mode
        // neither.
        return isKonnektorKeyPinMissing() || isKonnektorUserPinMissing();
    }

    public static void checkKonfiguration() {
        // query those parameters always needed
        String konnektorUrl = getKonnektorURL();

        // Checks run in order, and the first failure ends the process with code 4. Because
        // exitWithError never returns, the later startsWith calls never see a null URL.
        if (konnektorUrl == null || konnektorUrl.isEmpty()) {
            exitWithError("no KONNEKTOR_URI to contact konnektor given", 4);
        }

        if (!konnektorUrl.startsWith("https://")) {
            exitWithError("KONNEKTOR_URI does not start with 'https://'", 4);
        }

        String ladpUrl = getLDAPURL();

        if (ladpUrl == null || ladpUrl.isEmpty()) {
            exitWithError("no LDAP_URL to contact konnektor given", 4);
        }

        if (!ladpUrl.startsWith("ldaps://")) {
            exitWithError("LDAP_URL does not start with 'ldaps://'", 4);
        }
    }

    /**
     * Logs the message and the exit code as fatal entries, then terminates the JVM; it never
     * returns normally, and checkKonfiguration relies on that.
     */
    private static void exitWithError(String text, int returnCode) {
        FehlerLogger.writeFehlerLogFatal("" + Thread.currentThread().getId(), text);
        FehlerLogger.writeFehlerLogFatal("" + Thread.currentThread().getId(), "Exiting=" + returnCode);
        System.exit(returnCode);
    }
}
