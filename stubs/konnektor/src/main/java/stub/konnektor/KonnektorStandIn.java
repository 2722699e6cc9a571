// Stand-in for the Konnektor: connector.sds and the SOAP operations of the client module, over HTTPS on 127.0.0.1.
package stub.konnektor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlOptions;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSAuthEnvelopedData;
import org.bouncycastle.cms.CMSAuthEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransAuthEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputAEADEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.xmlsoap.schemas.soap.envelope.Body;
import org.xmlsoap.schemas.soap.envelope.EnvelopeDocument;
import org.xmlsoap.schemas.soap.envelope.FaultDocument;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.gematik.ws.conn.cardService.v81.CardInfoType;
import de.gematik.ws.conn.cardService.v81.GetPinStatusResponseDocument;
import de.gematik.ws.conn.cardServiceCommon.v20.CardTypeType;
import de.gematik.ws.conn.cardServiceCommon.v20.PinResponseType;
import de.gematik.ws.conn.cardServiceCommon.v20.PinResultEnum;
import de.gematik.ws.conn.certificateService.v60.ReadCardCertificateDocument;
import de.gematik.ws.conn.certificateService.v60.ReadCardCertificateResponseDocument;
import de.gematik.ws.conn.certificateService.v60.VerifyCertificateResponseDocument;
import de.gematik.ws.conn.certificateServiceCommon.v20.CertRefEnum;
import de.gematik.ws.conn.certificateServiceCommon.v20.X509DataInfoListType;
import de.gematik.ws.conn.connectorCommon.v50.StatusDocument;
import de.gematik.ws.conn.encryptionService.v61.EncryptDocumentDocument1;
import de.gematik.ws.conn.eventService.v72.GetCardsDocument;
import de.gematik.ws.conn.serviceDirectory.v31.ConnectorServicesDocument;
import de.gematik.ws.conn.serviceInformation.v20.ServiceInformationDocument;
import de.gematik.ws.conn.serviceInformation.v20.ServiceType;
import de.gematik.ws.conn.serviceInformation.v20.VersionType;
import de.gematik.ws.conn.signatureService.v74.SignDocumentDocument1;
import de.gematik.ws.conn.signatureService.v74.SignRequestDocument;
import de.gematik.ws.conn.signatureService.v74.SignResponseDocument;
import de.gematik.ws.conn.signatureService.v74.VerificationResultType;
import de.gematik.ws.conn.signatureService.v74.VerifyDocumentDocument1;
import de.gematik.ws.conn.signatureService.v74.VerifyDocumentResponseDocument;
import de.gematik.ws.tel.error.v20.ErrorDocument;
import x0CoreSchema.oasisNamesTcDss1.PropertiesType;
import x0CoreSchema.oasisNamesTcDss1.PropertyDocument;
import x0ProfilesVerificationreportSchema.oasisNamesTcDssX1.CertificatePathValidityType;
import x0ProfilesVerificationreportSchema.oasisNamesTcDssX1.CertificateValidityType;
import x0ProfilesVerificationreportSchema.oasisNamesTcDssX1.DetailedSignatureReportType;
import x0ProfilesVerificationreportSchema.oasisNamesTcDssX1.VerificationReportType;

/**
 * A Konnektor with SMC-B cards in one terminal. {@code GET /connector.sds} lists the five services, each at
 * {@code https://127.0.0.1:<port>/ws/<Service>}; a POST there carries a SOAP envelope whose body element names the
 * operation. Errors come back as SOAP faults with a gematik error in the detail.
 * <p>
 * The cards' PIN.SMC starts unverified. VerifyPin stands for the user typing a PIN at the card terminal: the stand-in
 * types {@link #setTerminalInput(String)} (the card PIN unless set), three wrong ones block the card. Signing and
 * decrypting need the PIN verified.
 * <p>
 * Start: {@code java stub.konnektor.KonnektorStandIn [port] [folder]} (8443 and ./konnektor by default); the folder
 * keeps the keys and gets the certificates others need (see {@link CardKeys}).
 */
public class KonnektorStandIn {

	private static final String VALID = "urn:oasis:names:tc:dss:1.0:detail:valid";
	private static final String INVALID = "urn:oasis:names:tc:dss:1.0:detail:invalid";
	private static final String[][] SERVICES = {
			{ "CardService", "http://ws.gematik.de/conn/CardService/WSDL/v8.1", "8.1.2" },
			{ "CertificateService", "http://ws.gematik.de/conn/CertificateService/WSDL/v6.0", "6.0.1" },
			{ "EncryptionService", "http://ws.gematik.de/conn/EncryptionService/WSDL/v6.1", "6.1.1" },
			{ "EventService", "http://ws.gematik.de/conn/EventService/WSDL/v7.2", "7.2.0" },
			{ "SignatureService", "http://ws.gematik.de/conn/SignatureService/WSDL/v7.4", "7.4.1" } };

	private final CardKeys keys;
	private final HttpsServer server;
	private final AtomicInteger jobNumber = new AtomicInteger();
	private final long insertTime = System.currentTimeMillis();
	private volatile String terminalInput = CardKeys.PIN;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		File dir = new File(args.length > 1 ? args[1] : "konnektor");
		KonnektorStandIn k = new KonnektorStandIn(port, dir);
		System.out.println("Konnektor stand-in on https://127.0.0.1:" + k.getPort() + "/connector.sds, keys in " + dir);
		for (CardKeys.Card c : k.keys.cards()) {
			System.out.println("card " + c.handle + " ICCSN " + c.iccsn + " " + c.holder() + ", C.ENC in " + new File(dir, c.iccsn + ".enc.crt"));
		}
	}

	/** Starts on 127.0.0.1 (port 0: a free one), with two SMC-Bs when the folder holds no keys yet. */
	public KonnektorStandIn(int port, File dir) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		keys = new CardKeys(dir, "Praxis Dr. Anna Arzt/1-883110000000001", "Praxis Dr. Bernd Beispiel/1-883110000000002");
		KeyStore tls = KeyStore.getInstance("PKCS12");
		tls.load(null, null);
		tls.setKeyEntry("tls", keys.key("tls"), CardKeys.PIN.toCharArray(), keys.store().getCertificateChain("tls"));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(tls, CardKeys.PIN.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/connector.sds", this::serviceDirectory);
		// Every path under /ws/ reaches soap, which reads only the body element, so each operation
		// is answered at any of the five service endpoints. A real Konnektor serves only its own
		// service's operations at each endpoint.
		server.createContext("/ws/", this::soap);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public CardKeys getKeys() {
		return keys;
	}

	/** What the user types at the card terminal when a PIN is asked for. */
	public void setTerminalInput(String pin) {
		terminalInput = pin;
	}

	public void stop() {
		server.stop(0);
	}

	private void serviceDirectory(HttpExchange ex) throws IOException {
		ConnectorServicesDocument doc = ConnectorServicesDocument.Factory.newInstance();
		ServiceInformationDocument.ServiceInformation si = doc.addNewConnectorServices().addNewServiceInformation();
		for (String[] s : SERVICES) {
			ServiceType st = si.addNewService();
			st.setName(s[0]);
			VersionType vt = st.addNewVersions().addNewVersion();
			vt.setTargetNamespace(s[1]);
			vt.setVersion(s[2]);
			vt.addNewEndpointTLS().setLocation("https://127.0.0.1:" + getPort() + "/ws/" + s[0]);
		}
		reply(ex, 200, doc);
	}

	private void soap(HttpExchange ex) throws IOException {
		EnvelopeDocument res = EnvelopeDocument.Factory.newInstance();
		int code = 200;
		try {
			Body in = EnvelopeDocument.Factory.parse(ex.getRequestBody()).getEnvelope().getBody();
			operation(in, res.addNewEnvelope().addNewBody());
		} catch (Exception e) {
			res = fault(e);
			code = 500;
		}
		reply(ex, code, res);
	}

	/**
	 * No operation reads the call context of its request, so any mandant, client system and
	 * workplace may use every card. A real Konnektor checks the caller's context before it lets a
	 * card be used.
	 */
	private void operation(Body in, Body out) throws Exception {
		if (in.isSetGetCards()) {
			getCards(in.getGetCards(), out);
		} else if (in.isSetGetPinStatus()) {
			CardKeys.Card c = card(in.getGetPinStatus().getCardHandle());
			GetPinStatusResponseDocument.GetPinStatusResponse r = out.addNewGetPinStatusResponse();
			ok(r.addNewStatus());
			synchronized (c) {
				r.setPinStatus(c.leftTries == 0 ? GetPinStatusResponseDocument.GetPinStatusResponse.PinStatus.BLOCKED
						: c.verified ? GetPinStatusResponseDocument.GetPinStatusResponse.PinStatus.VERIFIED
								: GetPinStatusResponseDocument.GetPinStatusResponse.PinStatus.VERIFIABLE);
				r.setLeftTries(c.leftTries);
			}
		} else if (in.isSetVerifyPin()) {
			verifyPin(card(in.getVerifyPin().getCardHandle()), out.addNewVerifyPinResponse());
		} else if (in.isSetReadCardCertificate()) {
			readCardCertificate(in.getReadCardCertificate(), out);
		} else if (in.isSetVerifyCertificate()) {
			VerifyCertificateResponseDocument.VerifyCertificateResponse r = out.addNewVerifyCertificateResponse();
			ok(r.addNewStatus());
			r.addNewVerificationStatus().setVerificationResult(keys.isValid(x509(in.getVerifyCertificate().getX509Certificate()))
					? VerifyCertificateResponseDocument.VerifyCertificateResponse.VerificationStatus.VerificationResult.VALID
					: VerifyCertificateResponseDocument.VerifyCertificateResponse.VerificationStatus.VerificationResult.INVALID);
		} else if (in.isSetEncryptDocument()) {
			byte[] enc = encrypt(in.getEncryptDocument());
			ok(out.addNewEncryptDocumentResponse().addNewStatus());
			out.getEncryptDocumentResponse().addNewDocument().addNewBase64Data().setByteArrayValue(enc);
		} else if (in.isSetDecryptDocument()) {
			byte[] dec = decrypt(card(in.getDecryptDocument().getPrivateKeyOnCard().getCardHandle()),
					in.getDecryptDocument().getDocument().getBase64Data().getByteArrayValue());
			ok(out.addNewDecryptDocumentResponse().addNewStatus());
			out.getDecryptDocumentResponse().addNewDocument().addNewBase64Data().setByteArrayValue(dec);
		} else if (in.isSetGetJobNumber()) {
			out.addNewGetJobNumberResponse().setJobNumber(String.format("STI-%03d", jobNumber.incrementAndGet() % 1000));
		} else if (in.isSetSignDocument()) {
			sign(in.getSignDocument(), out);
		} else if (in.isSetVerifyDocument()) {
			verify(in.getVerifyDocument(), out.addNewVerifyDocumentResponse());
		} else {
			throw new KonnektorError(4000, "Syntaxfehler", "unbekannte Operation");
		}
	}

	private void getCards(GetCardsDocument.GetCards req, Body out) {
		ok(out.addNewGetCardsResponse().addNewStatus());
		var cards = out.getGetCardsResponse().addNewCards();
		for (CardKeys.Card c : keys.cards()) {
			if (req.isSetCardType() && req.getCardType() != CardTypeType.SMC_B) {
				continue;
			}
			CardInfoType ci = cards.addNewCard();
			ci.setCardHandle(c.handle);
			ci.setCardType(CardTypeType.SMC_B);
			ci.setIccsn(c.iccsn);
			ci.setCtId("CT-1");
			ci.setSlotId(BigInteger.valueOf(c.slot));
			ci.setInsertTime(calendar(insertTime));
			ci.setCardHolderName(c.holder());
			ci.setCertificateExpirationDate(calendar(c.encCert.getNotAfter().getTime()));
		}
	}

	private void verifyPin(CardKeys.Card c, PinResponseType r) {
		ok(r.addNewStatus());
		synchronized (c) {
			if (c.leftTries == 0) {
				r.setPinResult(PinResultEnum.WASBLOCKED);
			} else if (CardKeys.PIN.equals(terminalInput)) {
				c.verified = true;
				c.leftTries = 3;
				r.setPinResult(PinResultEnum.OK);
			} else {
				c.verified = false;
				c.leftTries--;
				r.setPinResult(c.leftTries == 0 ? PinResultEnum.NOWBLOCKED : PinResultEnum.REJECTED);
			}
			r.setLeftTries(c.leftTries);
		}
	}

	private void readCardCertificate(ReadCardCertificateDocument.ReadCardCertificate req, Body out) throws Exception {
		CardKeys.Card c = card(req.getCardHandle());
		ReadCardCertificateResponseDocument.ReadCardCertificateResponse r = out.addNewReadCardCertificateResponse();
		ok(r.addNewStatus());
		X509DataInfoListType list = r.addNewX509DataInfoList();
		for (CertRefEnum.Enum ref : req.getCertRefList().getCertRefArray()) {
			X509Certificate cert = ref == CertRefEnum.C_ENC ? c.encCert : ref == CertRefEnum.C_SIG ? c.sigCert : null;
			if (cert == null) {
				throw new KonnektorError(4149, "Ungültige Zertifikatsreferenz", ref.toString());
			}
			X509DataInfoListType.X509DataInfo info = list.addNewX509DataInfo();
			info.setCertRef(ref);
			info.addNewX509Data().setX509Certificate(cert.getEncoded());
		}
	}

	/** CMS AuthEnvelopedData (AES-256-GCM, RSA key transport) with the recipient e-mail attribute as unprotected attribute. */
	private byte[] encrypt(EncryptDocumentDocument1.EncryptDocument req) throws Exception {
		CMSAuthEnvelopedDataGenerator gen = new CMSAuthEnvelopedDataGenerator();
		EncryptDocumentDocument1.EncryptDocument.RecipientKeys rk = req.getRecipientKeys();
		if (rk.isSetCertificateOnCard()) {
			gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(card(rk.getCertificateOnCard().getCardHandle()).encCert).setProvider("BC"));
		}
		for (byte[] b : rk.getCertificateArray()) {
			gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(x509(b)).setProvider("BC"));
		}
		if (req.isSetOptionalInputs() && req.getOptionalInputs().isSetUnprotectedProperties()) {
			gen.setUnauthenticatedAttributeGenerator(new SimpleAttributeTableGenerator(attributes(req.getOptionalInputs().getUnprotectedProperties())));
		}
		OutputAEADEncryptor enc = (OutputAEADEncryptor) new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_GCM).setProvider("BC").build();
		return gen.generate(new CMSProcessableByteArray(req.getDocument().getBase64Data().getByteArrayValue()), enc).getEncoded();
	}

	private byte[] decrypt(CardKeys.Card c, byte[] data) throws Exception {
		checkPin(c);
		CMSAuthEnvelopedData env = new CMSAuthEnvelopedData(data);
		RecipientInformation ri = env.getRecipientInfos().get(new JceKeyTransRecipientId(c.encCert));
		if (ri == null) {
			throw new KonnektorError(4253, "Entschlüsselung fehlgeschlagen", "das Dokument ist nicht für die Karte " + c.iccsn + " verschlüsselt");
		}
		return ri.getContent(new JceKeyTransAuthEnvelopedRecipient(c.encKey).setProvider("BC"));
	}

	/** CMS SignedData with the card's C.SIG key, the signed properties as signed attributes. */
	private void sign(SignDocumentDocument1.SignDocument req, Body out) throws Exception {
		CardKeys.Card c = card(req.getCardHandle());
		checkPin(c);
		var resp = out.addNewSignDocumentResponse();
		for (SignRequestDocument.SignRequest sr : req.getSignRequestArray()) {
			AttributeTable signed = new AttributeTable(new ASN1EncodableVector());
			boolean econtent = false;
			if (sr.isSetOptionalInputs()) {
				if (sr.getOptionalInputs().isSetProperties() && sr.getOptionalInputs().getProperties().isSetSignedProperties()) {
					signed = attributes(sr.getOptionalInputs().getProperties().getSignedProperties());
				}
				econtent = sr.getOptionalInputs().isSetIncludeEContent() && sr.getOptionalInputs().getIncludeEContent();
			}
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
					.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signed))
					.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(c.sigKey), c.sigCert));
			gen.addCertificates(new JcaCertStore(List.of(c.sigCert)));
			byte[] sig = gen.generate(new CMSProcessableByteArray(sr.getDocument().getBase64Data().getByteArrayValue()), econtent).getEncoded();
			SignResponseDocument.SignResponse r = resp.addNewSignResponse();
			r.setRequestID(sr.getRequestID());
			ok(r.addNewStatus());
			r.addNewSignatureObject().addNewBase64Signature().setByteArrayValue(sig);
			r.getSignatureObject().getBase64Signature().setType("urn:ietf:rfc:5652");
		}
	}

	/** Checks each signer's signature and certificate; the report has what the client module shows of it. */
	private void verify(VerifyDocumentDocument1.VerifyDocument req, VerifyDocumentResponseDocument.VerifyDocumentResponse r) throws Exception {
		ok(r.addNewStatus());
		Calendar now = calendar(System.currentTimeMillis());
		VerificationReportType report = VerificationReportType.Factory.newInstance();
		report.addNewVerificationTimeInfo().setVerificationTime(now);
		boolean valid = false;
		try {
			CMSSignedData sd = new CMSSignedData(req.getSignatureObject().getBase64Signature().getByteArrayValue());
			valid = !sd.getSignerInfos().getSigners().isEmpty();
			for (SignerInformation si : sd.getSignerInfos().getSigners()) {
				@SuppressWarnings("unchecked")
				X509CertificateHolder h = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
				X509Certificate cert = new JcaX509CertificateConverter().getCertificate(h);
				boolean math = si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert));
				boolean path = keys.isValid(cert);
				valid &= math && path;
				DetailedSignatureReportType d = report.addNewIndividualReport().addNewDetails().addNewDetailedSignatureReport();
				d.addNewFormatOK().setResultMajor(VALID);
				d.addNewSignatureOK().addNewSigMathOK().setResultMajor(math ? VALID : INVALID);
				d.getSignatureOK().addNewSignatureAlgorithm().setAlgorithm(algorithm(si));
				CertificatePathValidityType p = d.addNewCertificatePathValidity();
				p.addNewPathValiditySummary().setResultMajor(path ? VALID : INVALID);
				identify(p.addNewCertificateIdentifier(), cert);
				CertificatePathValidityType.PathValidityDetail detail = p.addNewPathValidityDetail();
				for (X509Certificate pc : new X509Certificate[] { cert, keys.cert("ca") }) {
					CertificateValidityType cv = detail.addNewCertificateValidity();
					identify(cv.addNewCertificateIdentifier(), pc);
					cv.setCertificateValue(pc.getEncoded());
					boolean ok = keys.isValid(pc);
					cv.addNewSignatureOK().addNewSigMathOK().setResultMajor(ok ? VALID : INVALID);
					cv.addNewChainingOK().setResultMajor(ok ? VALID : INVALID);
					cv.addNewValidityPeriodOK().setResultMajor(ok ? VALID : INVALID);
					cv.addNewExtensionsOK().setResultMajor(VALID);
					cv.addNewCertificateStatus().addNewCertStatusOK().setResultMajor(ok ? VALID : INVALID);
				}
			}
		} catch (Exception e) {
			valid = false;
		}
		VerificationResultType vr = r.addNewVerificationResult();
		vr.setHighLevelResult(valid ? VerificationResultType.HighLevelResult.VALID : VerificationResultType.HighLevelResult.INVALID);
		vr.setTimestampType(VerificationResultType.TimestampType.SYSTEM_TIMESTAMP);
		vr.setTimestamp(now);
		if (req.isSetOptionalInputs() && req.getOptionalInputs().isSetReturnVerificationReport()) {
			r.addNewOptionalOutputs().setVerificationReport(report);
		}
	}

	/** The XML signature URI of an RSA signature with SHA-256 or SHA-1, else the OID. */
	private static String algorithm(SignerInformation si) {
		if (si.getEncryptionAlgOID().startsWith("1.2.840.113549.1.1.")) {
			if (si.getDigestAlgOID().equals("2.16.840.1.101.3.4.2.1")) {
				return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
			}
			if (si.getDigestAlgOID().equals("1.3.14.3.2.26")) {
				return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
			}
		}
		return "urn:oid:" + si.getEncryptionAlgOID();
	}

	private static void identify(org.w3.x2000.x09.xmldsig.X509IssuerSerialType id, X509Certificate c) {
		id.setX509IssuerName(c.getIssuerX500Principal().getName());
		id.setX509SerialNumber(c.getSerialNumber());
	}

	/** The properties' CMSAttribute values (each a DER-encoded CMS Attribute in Base64) as an attribute table. */
	private static AttributeTable attributes(PropertiesType props) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (PropertyDocument.Property p : props.getPropertyArray()) {
			if (p.isSetValue()) {
				XmlCursor cur = p.getValue().newCursor();
				if (cur.toFirstChild()) {
					v.add(Attribute.getInstance(Base64.getMimeDecoder().decode(cur.getTextValue())));
				}
				cur.close();
			}
		}
		return new AttributeTable(v);
	}

	private void checkPin(CardKeys.Card c) throws KonnektorError {
		synchronized (c) {
			if (!c.verified) {
				throw new KonnektorError(4085, "Zugriffsbedingungen nicht erfüllt", "PIN.SMC der Karte " + c.iccsn + " ist nicht verifiziert");
			}
		}
	}

	private CardKeys.Card card(String handle) throws KonnektorError {
		CardKeys.Card c = keys.card(handle);
		if (c == null) {
			throw new KonnektorError(4008, "Karte nicht als gesteckt identifiziert", "CardHandle " + handle);
		}
		return c;
	}

	private static X509Certificate x509(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	private static void ok(StatusDocument.Status s) {
		s.setResult(StatusDocument.Status.Result.OK);
	}

	private static Calendar calendar(long millis) {
		GregorianCalendar c = new GregorianCalendar();
		c.setTimeInMillis(millis);
		return c;
	}

	private static EnvelopeDocument fault(Exception e) {
		// Any failure other than a KonnektorError gets the one code 4000 with the exception text
		// as detail, rather than a code chosen by its cause. This includes an envelope that does
		// not parse and a missing element in a request.
		KonnektorError ke = e instanceof KonnektorError ? (KonnektorError) e : new KonnektorError(4000, "Interner Fehler", String.valueOf(e));
		EnvelopeDocument res = EnvelopeDocument.Factory.newInstance();
		FaultDocument.Fault f = res.addNewEnvelope().addNewBody().addNewFault();
		f.setFaultcode(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/envelope/", "Server"));
		f.setFaultstring(ke.getMessage());
		ErrorDocument.Error err = f.addNewDetail().addNewError();
		err.setMessageID(java.util.UUID.randomUUID().toString());
		err.setTimestamp(calendar(System.currentTimeMillis()));
		ErrorDocument.Error.Trace t = err.addNewTrace();
		t.setEventID(err.getMessageID());
		t.setInstance("Konnektor-Stand-in");
		t.setLogReference(err.getMessageID());
		t.setCompType("KON");
		t.setCode(BigInteger.valueOf(ke.code));
		t.setSeverity("Error");
		t.setErrorType("Technical");
		t.setErrorText(ke.getMessage());
		t.addNewDetail().setStringValue(ke.detail);
		return res;
	}

	private static void reply(HttpExchange ex, int code, org.apache.xmlbeans.XmlObject doc) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		doc.save(bos, new XmlOptions().setSaveAggressiveNamespaces());
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(code, bos.size());
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bos.toByteArray());
		}
	}

	/** An error as the Konnektor reports it: gematik error code, text and detail. */
	static class KonnektorError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;
		final String detail;

		KonnektorError(int code, String text, String detail) {
			super(text);
			this.code = code;
			this.detail = detail;
		}
	}
}
