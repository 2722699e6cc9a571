// Stand-in for the puretls TLS stack (JSSE does the work): the settings of an SSLContext.
package com.enterprisedt.net.puretls.sslg;

import com.enterprisedt.net.puretls.SSLException;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SSLPolicyInt {

    /** Cipher-suite codes (as the TLS protocol numbers them) and their names. */
    private static final Map<Short, String> SUITES = new LinkedHashMap<>();

    static {
        String[] names = {
            "TLS_RSA_WITH_NULL_MD5", "TLS_RSA_WITH_NULL_SHA", "TLS_RSA_EXPORT_WITH_RC4_40_MD5",
            "TLS_RSA_WITH_RC4_128_MD5", "TLS_RSA_WITH_RC4_128_SHA", "TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5",
            "TLS_RSA_WITH_IDEA_CBC_SHA", "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA", "TLS_RSA_WITH_DES_CBC_SHA",
            "TLS_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_DH_DSS_EXPORT_WITH_DES40_CBC_SHA", "TLS_DH_DSS_WITH_DES_CBC_SHA",
            "TLS_DH_DSS_WITH_3DES_EDE_CBC_SHA", "TLS_DH_RSA_EXPORT_WITH_DES40_CBC_SHA", "TLS_DH_RSA_WITH_DES_CBC_SHA",
            "TLS_DH_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", "TLS_DHE_DSS_WITH_DES_CBC_SHA",
            "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "TLS_DHE_RSA_WITH_DES_CBC_SHA",
            "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_DH_anon_EXPORT_WITH_RC4_40_MD5", "TLS_DH_anon_WITH_RC4_128_MD5",
            "TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA", "TLS_DH_anon_WITH_DES_CBC_SHA", "TLS_DH_anon_WITH_3DES_EDE_CBC_SHA"
        };
        for (int i = 0; i < names.length; i++)
            SUITES.put((short)(i + 1), names[i]);
        names = new String[] {
            "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_DH_DSS_WITH_AES_128_CBC_SHA", "TLS_DH_RSA_WITH_AES_128_CBC_SHA",
            "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_DH_anon_WITH_AES_128_CBC_SHA",
            "TLS_RSA_WITH_AES_256_CBC_SHA", "TLS_DH_DSS_WITH_AES_256_CBC_SHA", "TLS_DH_RSA_WITH_AES_256_CBC_SHA",
            "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA", "TLS_DH_anon_WITH_AES_256_CBC_SHA"
        };
        for (int i = 0; i < names.length; i++)
            SUITES.put((short)(0x2F + i), names[i]);
        SUITES.put((short)0x3C, "TLS_RSA_WITH_AES_128_CBC_SHA256");
        SUITES.put((short)0x3D, "TLS_RSA_WITH_AES_256_CBC_SHA256");
        SUITES.put((short)0x66, "TLS_DHE_DSS_WITH_RC4_128_SHA");
        SUITES.put((short)0x67, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256");
        SUITES.put((short)0x6B, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256");
    }

    private boolean acceptUnverifiable = false;
    private boolean handshakeOnConnect = true;
    private boolean waitOnClose = true;
    private int sessionLifetime = -1;
    /** null: the JDK's default suites */
    private short[] cipherSuites;
    private final CertVerifyPolicy certVerifyPolicy = new CertVerifyPolicy();

    public static String getCipherSuiteName(short code) throws SSLException {
        String name = SUITES.get(code);
        if (name == null)
            throw new SSLException("Unknown cipher suite " + code);
        return name;
    }

    public void acceptUnverifiableCertificates(boolean accept) {
        acceptUnverifiable = accept;
    }

    public boolean acceptUnverifiableCertificatesP() {
        return acceptUnverifiable;
    }

    public CertVerifyPolicy getCertVerifyPolicy() {
        return certVerifyPolicy;
    }

    /** @return the enabled suites; until set, those of the JDK's default suites that have a code here */
    public short[] getCipherSuites() {
        if (cipherSuites != null)
            return cipherSuites.clone();
        List<String> enabled;
        try {
            enabled = Arrays.asList(javax.net.ssl.SSLContext.getDefault().getDefaultSSLParameters().getCipherSuites());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        List<Short> codes = new ArrayList<>();
        for (Map.Entry<Short, String> e : SUITES.entrySet()) {
            if (enabled.contains(e.getValue()) || enabled.contains("SSL_" + e.getValue().substring(4)))
                codes.add(e.getKey());
        }
        short[] result = new short[codes.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = codes.get(i);
        return result;
    }

    public void setCipherSuites(short[] cipherSuites) {
        this.cipherSuites = cipherSuites.clone();
    }

    /**
     * @param supported the suites the JDK supports
     * @return the JDK names of the suites set, or null while none were set
     */
    public String[] getCipherSuiteNames(String[] supported) {
        if (cipherSuites == null)
            return null;
        List<String> all = Arrays.asList(supported);
        List<String> names = new ArrayList<>();
        for (short code : cipherSuites) {
            String name = SUITES.get(code);
            if (name == null)
                continue;
            if (all.contains(name))
                names.add(name);
            else if (all.contains("SSL_" + name.substring(4)))
                names.add("SSL_" + name.substring(4));
        }
        return names.toArray(new String[0]);
    }

    public void handshakeOnConnect(boolean handshake) {
        handshakeOnConnect = handshake;
    }

    public boolean handshakeOnConnectP() {
        return handshakeOnConnect;
    }

    public void waitOnClose(boolean wait) {
        waitOnClose = wait;
    }

    public boolean waitOnCloseP() {
        return waitOnClose;
    }

    /** @param seconds how long a TLS session may be resumed; 0 turns resumption off */
    public void setSessonLifetime(int seconds) {
        sessionLifetime = seconds;
    }

    public int getSessionLifetime() {
        return sessionLifetime;
    }
}
