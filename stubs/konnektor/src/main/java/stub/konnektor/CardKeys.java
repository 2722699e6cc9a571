// Stand-in key material of the Konnektor: a CA, the cards' keys and certificates, the TLS keys; made at the first start.
package stub.konnektor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax;
import org.bouncycastle.asn1.isismtt.x509.Admissions;
import org.bouncycastle.asn1.isismtt.x509.ProfessionInfo;
import org.bouncycastle.asn1.x500.DirectoryString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The Konnektor's keys, kept in {@code konnektor.p12} in its folder: the CA ("ca"), its own TLS key ("tls"), a TLS key
 * for the mail and directory servers of the test set-up ("server"), and per card an encryption key ("ICCSN.enc", C.ENC)
 * and a signature key ("ICCSN.sig", C.SIG). The certificates that others need are written beside it: ca.crt,
 * konnektor.crt, ICCSN.enc.crt (DER, for the directory) and server.p12.
 */
public class CardKeys {

	/** The PIN of every card, and the password of konnektor.p12 and server.p12. */
	public static final String PIN = "123456";

	/** OID of the admission extension that the client module reads from the recipients' certificates. */
	private static final ASN1ObjectIdentifier ADMISSION = new ASN1ObjectIdentifier("1.3.36.8.3.3");

	/** One card in a terminal slot. */
	public static class Card {
		public final String iccsn;
		public final String handle;
		public final int slot;
		public final X509Certificate encCert;
		public final PrivateKey encKey;
		public final X509Certificate sigCert;
		public final PrivateKey sigKey;
		boolean verified = false;
		int leftTries = 3;

		Card(String iccsn, int slot, X509Certificate encCert, PrivateKey encKey, X509Certificate sigCert, PrivateKey sigKey) {
			this.iccsn = iccsn;
			this.handle = "SMC-B-" + iccsn;
			this.slot = slot;
			this.encCert = encCert;
			this.encKey = encKey;
			this.sigCert = sigCert;
			this.sigKey = sigKey;
		}

		public String holder() {
			return IETFUtils.valueToString(new X500Name(encCert.getSubjectX500Principal().getName()).getRDNs(BCStyle.CN)[0].getFirst().getValue());
		}
	}

	private final KeyStore store;
	private final List<Card> cards = new ArrayList<>();
	private int serial = 1;

	/**
	 * Loads the keys from {@code dir/konnektor.p12}, or makes them (a CA, the TLS keys and the cards named by
	 * {@code holders}, "holder name/telematik ID" each) and writes them there.
	 */
	public CardKeys(File dir, String... holders) throws Exception {
		File p12 = new File(dir, "konnektor.p12");
		store = KeyStore.getInstance("PKCS12");
		if (p12.exists()) {
			try (FileInputStream in = new FileInputStream(p12)) {
				store.load(in, PIN.toCharArray());
			}
		} else {
			store.load(null, null);
			make(dir, holders);
			try (OutputStream out = new FileOutputStream(p12)) {
				store.store(out, PIN.toCharArray());
			}
		}
		List<String> aliases = Collections.list(store.aliases());
		Collections.sort(aliases);
		for (String alias : aliases) {
			if (alias.endsWith(".enc")) {
				String iccsn = alias.substring(0, alias.length() - 4);
				cards.add(new Card(iccsn, cards.size() + 1, cert(iccsn + ".enc"), key(iccsn + ".enc"), cert(iccsn + ".sig"), key(iccsn + ".sig")));
			}
		}
	}

	private void make(File dir, String... holders) throws Exception {
		dir.mkdirs();
		KeyPair ca = rsa();
		X500Name caName = new X500Name("CN=Konnektor Stand-in CA,O=Stand-in,C=DE");
		X509v3CertificateBuilder b = builder(caName, caName, ca.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		X509Certificate caCert = sign(b, ca.getPrivate());
		store.setKeyEntry("ca", ca.getPrivate(), PIN.toCharArray(), new Certificate[] { caCert });
		Files.write(new File(dir, "ca.crt").toPath(), pem(caCert));

		tls("tls", "Konnektor", ca.getPrivate(), caName);
		Files.write(new File(dir, "konnektor.crt").toPath(), pem(cert("tls")));
		tls("server", "Mail and directory server", ca.getPrivate(), caName);
		KeyStore server = KeyStore.getInstance("PKCS12");
		server.load(null, null);
		server.setKeyEntry("server", key("server"), PIN.toCharArray(), store.getCertificateChain("server"));
		try (OutputStream out = new FileOutputStream(new File(dir, "server.p12"))) {
			server.store(out, PIN.toCharArray());
		}

		for (int i = 0; i < holders.length; i++) {
			String[] h = holders[i].split("/");
			String iccsn = String.format("80276883110000%06d", 100 + i);
			X500Name subject = new X500Name("CN=" + h[0] + ",O=" + h[1] + ",C=DE");
			KeyPair enc = rsa();
			b = builder(caName, subject, enc.getPublic());
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
			b.addExtension(ADMISSION, false, admission(h[0], h[1]));
			store.setKeyEntry(iccsn + ".enc", enc.getPrivate(), PIN.toCharArray(), new Certificate[] { sign(b, ca.getPrivate()), caCert });
			Files.write(new File(dir, iccsn + ".enc.crt").toPath(), cert(iccsn + ".enc").getEncoded());
			KeyPair sig = rsa();
			b = builder(caName, subject, sig.getPublic());
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
			b.addExtension(ADMISSION, false, admission(h[0], h[1]));
			store.setKeyEntry(iccsn + ".sig", sig.getPrivate(), PIN.toCharArray(), new Certificate[] { sign(b, ca.getPrivate()), caCert });
		}
	}

	/** A TLS key for 127.0.0.1 and localhost, signed by the CA, stored under the alias. */
	private void tls(String alias, String cn, PrivateKey caKey, X500Name caName) throws Exception {
		KeyPair kp = rsa();
		X509v3CertificateBuilder b = builder(caName, new X500Name("CN=" + cn + ",O=Stand-in,C=DE"), kp.getPublic());
		b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost") }));
		X509Certificate c = sign(b, caKey);
		store.setKeyEntry(alias, kp.getPrivate(), PIN.toCharArray(), new Certificate[] { c, cert("ca") });
	}

	private static AdmissionSyntax admission(String profession, String telematikId) {
		ProfessionInfo pi = new ProfessionInfo(null, new DirectoryString[] { new DirectoryString(profession) },
				new ASN1ObjectIdentifier[] { new ASN1ObjectIdentifier("1.2.276.0.76.4.50") }, telematikId, null);
		return new AdmissionSyntax(null, new DERSequence(new Admissions(null, null, new ProfessionInfo[] { pi })));
	}

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	private X509v3CertificateBuilder builder(X500Name issuer, X500Name subject, PublicKey key) {
		long now = System.currentTimeMillis();
		return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial++), new Date(now - 86400000L),
				new Date(now + 5 * 365 * 86400000L), subject, key);
	}

	private static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey key) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
	}

	private static byte[] pem(X509Certificate c) throws Exception {
		return ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(c.getEncoded())
				+ "\n-----END CERTIFICATE-----\n").getBytes();
	}

	X509Certificate cert(String alias) throws Exception {
		return (X509Certificate) store.getCertificate(alias);
	}

	PrivateKey key(String alias) throws Exception {
		return (PrivateKey) store.getKey(alias, PIN.toCharArray());
	}

	KeyStore store() {
		return store;
	}

	public List<Card> cards() {
		return cards;
	}

	public Card card(String handle) {
		for (Card c : cards) {
			if (c.handle.equals(handle)) {
				return c;
			}
		}
		return null;
	}

	/** True if the certificate is within its validity period and signed by the CA. */
	public boolean isValid(X509Certificate c) {
		try {
			c.checkValidity();
			c.verify(cert("ca").getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
