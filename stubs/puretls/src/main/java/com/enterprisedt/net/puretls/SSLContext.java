// Stand-in for the puretls TLS stack: the client's TLS settings (roots, verifier, client key, policy), from which
// SSLSocket gets JSSE sockets.
package com.enterprisedt.net.puretls;

import com.enterprisedt.net.puretls.cert.CertificateVerifyException;
import com.enterprisedt.net.puretls.cert.X509Cert;
import com.enterprisedt.net.puretls.sslg.SSLPolicyInt;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLContext {

    /** decrypts the key files whose ciphers the JDK does not name */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final SSLPolicyInt policy = new SSLPolicyInt();

    /** trusted roots, as X509Cert */
    private Vector rootCertificates = new Vector();

    private SSLPeerCertVerifier verifier;

    private Certificate[] clientChain;

    private PrivateKey clientKey;

    /** the JSSE context, kept while the client key stays the same so that sessions can be resumed */
    private javax.net.ssl.SSLContext jsseContext;

    public SSLPolicyInt getPolicy() {
        return policy;
    }

    public void setRootCertificates(Vector rootCertificates) {
        this.rootCertificates = new Vector(rootCertificates);
    }

    public void setVerifier(SSLPeerCertVerifier verifier) {
        this.verifier = verifier;
    }

    public synchronized void setClientCertPrivKey(Certificate[] chain, PrivateKey key) {
        clientChain = chain;
        clientKey = key;
        jsseContext = null;
    }

    /** Loads the client's key and certificates from a PEM (SSLeay-style) file. */
    public void loadEAYKeyFile(String fileName, String password) throws IOException {
        try (InputStream in = new FileInputStream(fileName)) {
            loadEAYKeyFile(in, password);
        }
    }

    /**
     * Loads the client's key and certificates from a PEM (SSLeay-style) stream; the key may be encrypted with the
     * password.
     */
    public void loadEAYKeyFile(InputStream in, String password) throws IOException {
        List<Certificate> chain = new ArrayList<>();
        PrivateKey key = null;
        char[] pw = password == null ? new char[0] : password.toCharArray();
        JcaPEMKeyConverter keys = new JcaPEMKeyConverter();
        try (PEMParser parser = new PEMParser(new InputStreamReader(in))) {
            for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
                if (o instanceof X509CertificateHolder)
                    chain.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder)o));
                else if (o instanceof PEMKeyPair)
                    key = keys.getKeyPair((PEMKeyPair)o).getPrivate();
                else if (o instanceof PEMEncryptedKeyPair)
                    key = keys.getKeyPair(((PEMEncryptedKeyPair)o).decryptKeyPair(
                        new JcePEMDecryptorProviderBuilder().setProvider(BC).build(pw))).getPrivate();
                else if (o instanceof PrivateKeyInfo)
                    key = keys.getPrivateKey((PrivateKeyInfo)o);
                else if (o instanceof PKCS8EncryptedPrivateKeyInfo)
                    key = keys.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo)o).decryptPrivateKeyInfo(
                        new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(pw)));
            }
        } catch (GeneralSecurityException | org.bouncycastle.operator.OperatorCreationException
                 | org.bouncycastle.pkcs.PKCSException e) {
            throw new SSLException("Cannot read key file: " + e.getMessage(), e);
        }
        if (key == null)
            throw new SSLException("No private key in key file");
        setClientCertPrivKey(chain.toArray(new Certificate[0]), key);
    }

    /**
     * @return a client-mode JSSE socket over the connected socket, not yet handshaken; closing it leaves the
     *         socket under it open
     */
    synchronized javax.net.ssl.SSLSocket createSocket(Socket socket) throws IOException {
        try {
            javax.net.ssl.SSLContext jsse = jsseContext;
            if (jsse == null || policy.getSessionLifetime() == 0) {
                jsse = javax.net.ssl.SSLContext.getInstance("TLS");
                KeyManagerFactory kmf = null;
                if (clientKey != null) {
                    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                    ks.load(null, null);
                    ks.setKeyEntry("client", clientKey, new char[0], clientChain);
                    kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(ks, new char[0]);
                }
                jsse.init(kmf == null ? null : kmf.getKeyManagers(), new TrustManager[] { new PeerVerifier() }, null);
                if (policy.getSessionLifetime() > 0)
                    jsse.getClientSessionContext().setSessionTimeout(policy.getSessionLifetime());
                jsseContext = jsse;
            }
            String host = socket.getInetAddress().getHostAddress();
            javax.net.ssl.SSLSocket ssl =
                (javax.net.ssl.SSLSocket)jsse.getSocketFactory().createSocket(socket, host, socket.getPort(), false);
            ssl.setUseClientMode(true);
            String[] suites = policy.getCipherSuiteNames(ssl.getSupportedCipherSuites());
            if (suites != null)
                ssl.setEnabledCipherSuites(suites);
            return ssl;
        } catch (GeneralSecurityException e) {
            throw new SSLException("Cannot set up TLS: " + e.getMessage(), e);
        }
    }

    /**
     * Checks the server's chain against the root certificates, then asks the verifier (if set); with unverifiable
     * certificates accepted, every chain passes.
     */
    private class PeerVerifier implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("This context is for clients only");
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (policy.acceptUnverifiableCertificatesP())
                return;
            boolean verified = verifies(chain, authType);
            Vector certs = new Vector();
            for (int i = chain.length - 1; i >= 0; i--)
                certs.add(new X509Cert(chain[i]));
            SSLPeerCertVerifier v = verifier;
            if (v != null ? !v.acceptPeerCertificate(certs, verified) : !verified) {
                String message = verified ? "Server certificate refused by the verifier"
                                          : "Server certificate does not verify against the root certificates";
                CertificateException e = new CertificateException(message);
                e.initCause(new CertificateVerifyException(message, certs));
                throw e;
            }
        }

        private boolean verifies(X509Certificate[] chain, String authType) throws CertificateException {
            Vector roots = rootCertificates;
            if (roots.isEmpty())
                return false;
            try {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(null, null);
                for (int i = 0; i < roots.size(); i++)
                    ks.setCertificateEntry("root" + i, ((X509Cert)roots.get(i)).getCertificate());
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
                tmf.init(ks);
                ((X509TrustManager)tmf.getTrustManagers()[0]).checkServerTrusted(chain, authType);
                return true;
            } catch (CertificateException e) {
                return false;
            } catch (GeneralSecurityException | IOException e) {
                throw new CertificateException(e);
            }
        }

        public X509Certificate[] getAcceptedIssuers() {
            Vector roots = rootCertificates;
            X509Certificate[] issuers = new X509Certificate[roots.size()];
            for (int i = 0; i < issuers.length; i++)
                issuers[i] = ((X509Cert)roots.get(i)).getCertificate();
            return issuers;
        }
    }
}
