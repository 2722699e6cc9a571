/*
 * Builds a SOAP verify-document response by hand around a freshly generated certificate and parses
 * it with the generated envelope types to reach the verification report. It renders that report
 * with SignatureReportGenerator.createReport, extracts the PDF's text with PDFBox and checks the
 * heading, a check description, subject and issuer names, the key length, and that exactly one
 * output intent exists.
 */
package com.ibm.de.komle.cm.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.xmlsoap.schemas.soap.envelope.EnvelopeDocument;

import x0ProfilesVerificationreportSchema.oasisNamesTcDssX1.VerificationReportType;

class SignatureReportGeneratorTest {

	/**
	 * The result URI placed as ResultMajor in every check element, so each format, signature,
	 * chaining, validity, extension and status check reports a pass.
	 */
	private static final String VALID = "urn:oasis:names:tc:dss:1.0:detail:valid";

	@Test
	void reportFromKonnektorVerifyResponse() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// A 2048-bit key makes the report print its key length as 2.048, with a dot grouping
		// thousands, which is checked below.
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name issuer = new X500Name("CN=Test-CA,O=Testaussteller,C=DE");
		// Valid from one day before to one day after now (86400000 ms is 24 hours), so the
		// certificate is current whenever the test runs. The issuer DN and serial 4711 must match
		// the identifier string below.
		X509CertificateHolder cert = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(4711),
				new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L),
				new X500Name("CN=Praxis Dr. Test,C=DE"), kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()));

		// The certificate identifier as XML digital signature issuer name and serial number. It
		// repeats the builder's issuer DN and serial so the report's identifiers point at the
		// embedded certificate.
		String id = "<ds:X509IssuerName>CN=Test-CA,O=Testaussteller,C=DE</ds:X509IssuerName><ds:X509SerialNumber>4711</ds:X509SerialNumber>";
		String result = "<vr:ResultMajor>" + VALID + "</vr:ResultMajor>";
		// Elements are bound by namespace URI, so prefixes may change but the URIs must stay as
		// they are. The certificate is embedded as Base64 of its DER encoding in CertificateValue,
		// which is the only place the subject name and key length appear.
		String soap = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>"
				+ "<SIG:VerifyDocumentResponse xmlns:SIG='http://ws.gematik.de/conn/SignatureService/v7.4'"
				+ " xmlns:CONN='http://ws.gematik.de/conn/ConnectorCommon/v5.0'"
				+ " xmlns:vr='urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#'"
				+ " xmlns:ds='http://www.w3.org/2000/09/xmldsig#'>"
				+ "<CONN:Status><CONN:Result>OK</CONN:Result></CONN:Status>"
				+ "<SIG:VerificationResult><SIG:HighLevelResult>VALID</SIG:HighLevelResult>"
				+ "<SIG:TimestampType>SYSTEM_TIMESTAMP</SIG:TimestampType><SIG:Timestamp>2026-01-02T10:00:00Z</SIG:Timestamp></SIG:VerificationResult>"
				+ "<SIG:OptionalOutputs><vr:VerificationReport>"
				+ "<vr:VerificationTimeInfo><vr:VerificationTime>2026-01-02T10:00:00Z</vr:VerificationTime></vr:VerificationTimeInfo>"
				+ "<vr:IndividualReport><vr:Details><vr:DetailedSignatureReport>"
				+ "<vr:FormatOK>" + result + "</vr:FormatOK>"
				+ "<vr:SignatureOK><vr:SigMathOK>" + result + "</vr:SigMathOK>"
				+ "<vr:SignatureAlgorithm Algorithm='http://www.w3.org/2001/04/xmldsig-more#rsa-sha256'/></vr:SignatureOK>"
				+ "<vr:CertificatePathValidity><vr:PathValiditySummary>" + result + "</vr:PathValiditySummary>"
				+ "<vr:CertificateIdentifier>" + id + "</vr:CertificateIdentifier>"
				+ "<vr:PathValidityDetail><vr:CertificateValidity>"
				+ "<vr:CertificateIdentifier>" + id + "</vr:CertificateIdentifier>"
				+ "<vr:CertificateValue>" + Base64.getEncoder().encodeToString(cert.getEncoded()) + "</vr:CertificateValue>"
				+ "<vr:SignatureOK><vr:SigMathOK>" + result + "</vr:SigMathOK></vr:SignatureOK>"
				+ "<vr:ChainingOK>" + result + "</vr:ChainingOK><vr:ValidityPeriodOK>" + result + "</vr:ValidityPeriodOK>"
				+ "<vr:ExtensionsOK>" + result + "</vr:ExtensionsOK>"
				+ "<vr:CertificateStatus><vr:CertStatusOK>" + result + "</vr:CertStatusOK></vr:CertificateStatus>"
				+ "</vr:CertificateValidity></vr:PathValidityDetail></vr:CertificatePathValidity>"
				+ "</vr:DetailedSignatureReport></vr:Details></vr:IndividualReport>"
				+ "</vr:VerificationReport></SIG:OptionalOutputs></SIG:VerifyDocumentResponse></soap:Body></soap:Envelope>";
		// Follows Envelope, Body, VerifyDocumentResponse, OptionalOutputs and VerificationReport,
		// so the nesting in the XML above must match this path.
		VerificationReportType vr = EnvelopeDocument.Factory.parse(soap).getEnvelope().getBody()
				.getVerifyDocumentResponse().getOptionalOutputs().getVerificationReport();

		byte[] pdf = SignatureReportGenerator.createReport(vr, new Date(), 1234);

		// The PDF is loaded from the returned bytes, and each text check passes the whole
		// extracted text as its message so a failure shows what was rendered.
		try (PDDocument doc = PDDocument.load(pdf)) {
			String text = new PDFTextStripper().getText(doc);
			assertTrue(text.contains("Signaturprüfbericht"), text);
			assertTrue(text.contains("Der vom Unterzeichner signierte Hashwert passt zu den signierten Daten"), text);
			assertTrue(text.contains("Praxis Dr. Test"), text);
			assertTrue(text.contains("Test-CA"), text);
			assertTrue(text.contains("Schlüssellänge in Bits 2.048"), text);
			// Exactly one output intent must sit in the document catalog.
			assertEquals(1, doc.getDocumentCatalog().getOutputIntents().size());
		}
	}
}
