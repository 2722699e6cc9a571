/*
 * Renders the outcome of a signature check, given as an OASIS DSS verification report, as a
 * German-language PDF and returns its bytes. createReport takes the first individual report's
 * detailed signature report and certificate path. Page one holds section A (signature details),
 * section B (the signer certificate) and section C (its OCSP response); further pages hold section
 * D for the other path certificates, two per page. Each section helper receives a y position,
 * draws downward from it and returns the lowered value, so the next section and the closing frame
 * start below it. The finished document gets PDF/A-1b metadata and an sRGB output intent.
 */
package com.ibm.de.komle.cm.pdf;

import com.ibm.de.komle.cm.logger.FehlerLogger;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.type.BadFieldValueException;
import org.apache.xmpbox.xml.XmpSerializer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.util.encoders.Hex;

import x0ProfilesVerificationreportSchema.oasisNamesTcDssX1.CertificatePathValidityType;
import x0ProfilesVerificationreportSchema.oasisNamesTcDssX1.CertificateValidityType;
import x0ProfilesVerificationreportSchema.oasisNamesTcDssX1.DetailedSignatureReportType;
import x0ProfilesVerificationreportSchema.oasisNamesTcDssX1.IndividualReportType;
import x0ProfilesVerificationreportSchema.oasisNamesTcDssX1.VerificationReportType;

/**
 * Generator for signature reports in PDF format
 */
public class SignatureReportGenerator {
	/**
	 * Result URIs compared against ResultMajor values; in this class a check counts as passed only
	 * when its ResultMajor equals VALID, so any other value counts as failed.
	 */
	public final static String VALID = "urn:oasis:names:tc:dss:1.0:detail:valid";
	public final static String INVALID = "urn:oasis:names:tc:dss:1.0:detail:invalid";
	public final static String INDETERMINED = "urn:oasis:names:tc:dss:1.0:detail:indetermined";

	/**
	 * Used by setDateValue and the revocation message; the pattern puts two spaces between date
	 * and time.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss");
	/**
	 * German grouping, so the value 1234567 prints as "1.234.567"; used for document size and key
	 * length.
	 */
	private static NumberFormat nf = NumberFormat.getInstance(Locale.GERMAN);
	/**
	 * Created on the first createReport call, before any section is drawn; getKeySize relies on it
	 * already being set.
	 */
	private static CertificateFactory certFac = null;

	/**
	 * Type 1 Helvetica faces used by every text call; the helpers read these static fields instead
	 * of receiving fonts as parameters.
	 */
	private static PDFont font = PDType1Font.HELVETICA;
	private static PDFont fontBold = PDType1Font.HELVETICA_BOLD;

	/**
	 * vr may be null, and every section then shows empty values or a "no results" notice. signtime
	 * is printed as the signing time and size as the document size in bytes. Errors while reading
	 * a single certificate are logged and that certificate is skipped; errors from resources or
	 * saving propagate.
	 */
	public static byte[] createReport(VerificationReportType vr, Date signtime, int size) throws Exception {
		if (certFac == null)
			certFac = CertificateFactory.getInstance("X.509");

		try (PDDocument doc = new PDDocument()) {
			// Runs only when the static font field is null; it then embeds Arial regular and bold
			// from the PDFBox resources into this document and stores them in the static fields.
			if (font == null) {
				try (	InputStream is = SignatureReportGenerator.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/ArialMT.ttf");
						InputStream bis = SignatureReportGenerator.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/Arial-BoldMT.ttf"))
				{
					font = PDType0Font.load(doc, is);
					fontBold = PDType0Font.load(doc, bis);
					is.close();
					bis.close();
				}
			}

			DetailedSignatureReportType dsr = null;
			CertificatePathValidityType cpv = null;

			// Only the first individual report is read; dsr and cpv stay null when any link in
			// this chain is missing.
			if (vr != null && vr.getIndividualReportArray() != null && vr.getIndividualReportArray().length != 0) {
				IndividualReportType ir = vr.getIndividualReportArray()[0];
				if (ir != null && ir.getDetails() != null && ir.getDetails().isSetDetailedSignatureReport()) {
					dsr = ir.getDetails().getDetailedSignatureReport();
					if (dsr != null)
						cpv = dsr.getCertificatePathValidity();
				}
			}

			// check supplies the time shown as the check time in section B and as the access time
			// in section C. It is the OCSP producedAt time when a response is embedded, otherwise
			// the verification time or the current time. It stays null when no signer certificate
			// was processed, which makes section C print its "no results" notice.
			Date check = null;
			PDPage page1 = new PDPage(PDRectangle.A4);
			doc.addPage(page1);
			try (PDPageContentStream contentStream = new PDPageContentStream(doc, page1)) {
				contentStream.setLineWidth(1.0f);

				// PDF y coordinates grow upward from the bottom edge, so 755 is near the top of an
				// A4 page 842 points high, and each section moves down by lowering pos.
				setText(contentStream, fontBold, 14, 80, 755, "Signaturprüfbericht");
				// Rows start 12 points below the frame top high; setupTable later draws the frame
				// from high down to the final pos + 12.
				int pos = 740 - 12;
				int high = 740;
				pos = setSignatureDetails(contentStream, pos, vr, dsr, signtime, size);

				String[] ocspDNs = null;
				// Status codes shared with getOCSPData, setCertificateDetails and setOCSPDetails:
				// -1 could not be checked, 0 valid, 1 unknown, 2 revoked.
				int ocspValid = 2;
				// Without path data the else branch draws an empty section B; its subject is null,
				// so it shows the "no information" notice whatever the status.
				if (cpv != null && cpv.getCertificateIdentifier() != null && cpv.getPathValidityDetail() != null
						&& cpv.getPathValidityDetail().getCertificateValidityArray() != null) {
					for (CertificateValidityType cv : cpv.getPathValidityDetail().getCertificateValidityArray()) {
						// The signer certificate is the entry whose issuer name and serial number
						// both equal the path's own certificate identifier; every matching entry
						// draws its own section B block.
						if (cv.getCertificateIdentifier().getX509IssuerName().equals(cpv.getCertificateIdentifier().getX509IssuerName())
								&& cv.getCertificateIdentifier().getX509SerialNumber().equals(cpv.getCertificateIdentifier().getX509SerialNumber())) {
							try {
								X509CertificateHolder xch = new X509CertificateHolder(cv.getCertificateValue());

								String name = getRDN(BCStyle.CN, xch.getSubject());
								String icn = getRDN(BCStyle.CN, xch.getIssuer());
								String isn = getRDN(BCStyle.SN, xch.getIssuer());
								String il = getRDN(BCStyle.L, xch.getIssuer());
								String iou = getRDN(BCStyle.OU, xch.getIssuer());
								String io = getRDN(BCStyle.O, xch.getIssuer());
								String ic = getRDN(BCStyle.C, xch.getIssuer());
								// Upper-case hex of the serial's two's-complement bytes, so a
								// serial of 255 prints as "00FF" because of the leading sign byte.
								String serial = Hex.toHexString(xch.getSerialNumber().toByteArray()).toUpperCase();

								// Epoch zero marks "no revocation time"; getOCSPData overwrites it
								// only for a revoked status, and setCertificateDetails prints a
								// date only when getTime() is not 0.
								Date revoked = new Date();
								revoked.setTime(0);

								check = new Date();

								if (cv.getCertificateStatus() != null && cv.getCertificateStatus().getRevocationEvidence() != null
										&& cv.getCertificateStatus().getRevocationEvidence().getOCSPValidity() != null
										&& cv.getCertificateStatus().getRevocationEvidence().getOCSPValidity().getOCSPValue() != null) {
									// Six slots filled in the order CN, SN, L, OU, O, C, matching
									// the service rows of section C; ocspDNs is created only here,
									// so responder names appear only when an OCSP response is
									// embedded.
									ocspDNs = new String[6];
									// getOCSPData writes the producedAt time into check and the
									// revocation time into revoked by mutating the passed objects,
									// and returns the status code.
									ocspValid = getOCSPData(cv.getCertificateStatus().getRevocationEvidence().getOCSPValidity().getOCSPValue(), check,
											ocspDNs, revoked);
								} else {
									// Without OCSP evidence check falls back to the report's
									// verification time, or keeps the current time. Status -1
									// makes section B say the certificate could not be checked,
									// and section C shows the date but no status, since -1 matches
									// none of its cases.
									if (vr != null && vr.getVerificationTimeInfo() != null && vr.getVerificationTimeInfo().getVerificationTime() != null)
										check.setTime(vr.getVerificationTimeInfo().getVerificationTime().getTimeInMillis());
									ocspValid = -1;
								}

								pos = setCertificateDetails(contentStream, pos, true, true, name, serial, xch.getNotBefore(), xch.getNotAfter(), check, icn, isn,
										il, iou, io, ic, ocspValid, revoked);
							} catch (Exception exc) {
								// No section B is drawn for this entry, so pos stays where section
								// A ended and section C follows directly below it.
								ocspValid = -1;
								FehlerLogger.writeFehlerLog(null, "error in createReport: ", exc);
							}
						}
					}
				} else
					pos = setCertificateDetails(contentStream, pos, true, true, null, null, null, null, check, null, null, null, null, null, null, ocspValid, null);

				// Section C starts where section B ended; with no B block drawn it starts right
				// after section A.
				pos = setOCSPDetails(contentStream, pos, check, ocspValid, ocspDNs);
				// Each section returns a position below its last row, so pos + 12 meets the last
				// row line. Example: section C starting at 400 with check set returns 256, and the
				// frame's bottom edge at 268 equals its divider end 400 - 132.
				setupTable(contentStream, pos + 12, high, true);

				contentStream.saveGraphicsState();
			}

			if (cpv != null && cpv.getCertificateIdentifier() != null && cpv.getPathValidityDetail() != null
					&& cpv.getPathValidityDetail().getCertificateValidityArray() != null) {
				CertificateValidityType[] certs = cpv.getPathValidityDetail().getCertificateValidityArray();

				// Issuer pages are made only when the path has more than one entry; the signer
				// entry is skipped inside the loop by the inverted match test.
				if (certs.length > 1) {
					// Starts false and flips after each page; setCertificateDetails uses left
					// margin 40 when it is false and 80 when true, so issuer blocks sit at 40 on
					// the first issuer page and at 80 on the second.
					boolean odd = false;

					// Each loop pass makes one page holding up to two issuer certificates. The
					// index advances only through the i++ inside the while loop.
					for (int i = 0; i < certs.length;) {
						PDPage page2 = new PDPage(PDRectangle.A4);
						doc.addPage(page2);

						try (PDPageContentStream contentStream = new PDPageContentStream(doc, page2)) {
							contentStream.setLineWidth(1.0f);

							int counter = 0;
							int high = 765;
							// counter == 0 places the first block at high - 12 = 753; each later
							// block continues from the position the previous block returned.
							int pos = 0;

							while (counter < 2 && i < certs.length) {
								CertificateValidityType cv = certs[i];

								// Advancing i before the checks keeps the scan moving even when
								// the entry is the signer or fails to parse.
								i++;

								if (!cv.getCertificateIdentifier().getX509IssuerName().equals(cpv.getCertificateIdentifier().getX509IssuerName())
										|| !cv.getCertificateIdentifier().getX509SerialNumber().equals(cpv.getCertificateIdentifier().getX509SerialNumber())) {
									try {
										X509CertificateHolder xch = new X509CertificateHolder(cv.getCertificateValue());

										String name = getRDN(BCStyle.CN, xch.getSubject());
										String icn = getRDN(BCStyle.CN, xch.getIssuer());
										String isn = getRDN(BCStyle.SN, xch.getIssuer());
										String il = getRDN(BCStyle.L, xch.getIssuer());
										String iou = getRDN(BCStyle.OU, xch.getIssuer());
										String io = getRDN(BCStyle.O, xch.getIssuer());
										String ic = getRDN(BCStyle.C, xch.getIssuer());
										String serial = Hex.toHexString(xch.getSerialNumber().toByteArray()).toUpperCase();

										Date revoked = new Date();
										revoked.setTime(0);

										// Issuer status comes from the report's check results, not
										// from OCSP: 0 when every result present is VALID, and 1
										// as soon as one present result is not. Absent results
										// count as passed, and status 1 prints the "not known"
										// notice.
										int ocspValid = 0;

										if (cv.getCertificateStatus() != null && cv.getCertificateStatus().getCertStatusOK() != null
												&& !cv.getCertificateStatus().getCertStatusOK().getResultMajor().equals(VALID))
											ocspValid = 1;
										if (cv.getChainingOK() != null && !cv.getChainingOK().getResultMajor().equals(VALID))
											ocspValid = 1;
										if (cv.getExtensionsOK() != null && !cv.getExtensionsOK().getResultMajor().equals(VALID))
											ocspValid = 1;
										if (cv.getSignatureOK() != null && cv.getSignatureOK().getSigMathOK() != null
												&& !cv.getSignatureOK().getSigMathOK().getResultMajor().equals(VALID))
											ocspValid = 1;
										if (cv.getValidityPeriodOK() != null && !cv.getValidityPeriodOK().getResultMajor().equals(VALID))
											ocspValid = 1;

										// check is the signer's time from page one, so issuer
										// blocks repeat that time, or show none when it stayed
										// null; revoked stays at epoch zero and the status is
										// never 2 here.
										pos = setCertificateDetails(contentStream, counter == 0 ? high - 12 : pos, false, odd, name, serial, xch.getNotBefore(),
												xch.getNotAfter(), check, icn, isn, il, iou, io, ic, ocspValid, revoked);

										// Only blocks actually drawn are counted, so skipped or
										// failed entries do not use up one of the page's two
										// slots.
										counter++;
									} catch (Exception exc) {
										FehlerLogger.writeFehlerLog(null, "error in createReport: ", exc);
									}
								}
							}

							// When no block was drawn on this page pos is still 0, so the frame
							// runs from 765 down to 12.
							setupTable(contentStream, pos + 12, high, false);

							contentStream.saveGraphicsState();
						}

						odd = !odd;
					}
				}
			}

			// PDF/A-1b requires XMP identification metadata (part 1, conformance B) in the catalog
			// and an output intent with an embedded ICC profile, both added here before saving.
			PDDocumentCatalog cat = doc.getDocumentCatalog();
			PDMetadata metadata = new PDMetadata(doc);
			cat.setMetadata(metadata);

			XMPMetadata xmp = XMPMetadata.createXMPMetadata();

			try {
				PDFAIdentificationSchema pdfaid = xmp.createAndAddPFAIdentificationSchema();
				pdfaid.setConformance("B");
				pdfaid.setPart(1);
				pdfaid.setAboutAsSimple("PDFBox PDFA sample");

				XmpSerializer serializer = new XmpSerializer();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The third argument true wraps the serialized XMP in an xpacket header and
				// trailer.
				serializer.serialize(xmp, baos, true);

				metadata.importXMPMetadata(baos.toByteArray());
			} catch (BadFieldValueException exc) {
			}

			PDOutputIntent oi = null;

			// The ICC profile is read from the classpath next to this class; its file name
			// contains spaces. The stream is closed once PDOutputIntent has read it.
			try (InputStream colorProfile = SignatureReportGenerator.class.getResourceAsStream("/com/ibm/de/komle/cm/pdf/sRGB Color Space Profile.icm")) {
				oi = new PDOutputIntent(doc, colorProfile);
			}

			oi.setInfo("sRGB IEC61966-2.1");
			oi.setOutputCondition("sRGB IEC61966-2.1");
			oi.setOutputConditionIdentifier("sRGB IEC61966-2.1");
			oi.setRegistryName("http://www.color.org");
			cat.addOutputIntent(oi);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Saving runs inside the try block, because try-with-resources closes doc as soon as
			// the block ends.
			doc.save(bos);

			return bos.toByteArray();
		}
	}

	/**
	 * Draws section A and returns the next free y. The absolute right-hand y values (724 to 628)
	 * equal pos - 4 to pos - 100 only when pos is 728, the value createReport passes, and only
	 * then are these row lines level. Trace for 728: six rows leave p at 632, the gap makes 612
	 * and the notice row returns 594.
	 */
	private static int setSignatureDetails(PDPageContentStream contentStream, int pos, VerificationReportType vr, DetailedSignatureReportType dsr, Date signtime,
			int size) throws IOException {
		int p = pos;

		// Grey fill for the header band; the fill color persists, so it is reset to black before
		// any text is drawn.
		contentStream.setNonStrokingColor(0.75f);
		contentStream.addRect(80, pos - 4, 475, 16);
		contentStream.fill();
		contentStream.setNonStrokingColor(0);

		drawLine(contentStream, 80, pos - 4, 555, 724);
		drawLine(contentStream, 80, pos - 20, 555, 708);
		drawLine(contentStream, 80, pos - 36, 555, 692);
		drawLine(contentStream, 80, pos - 52, 555, 676);
		drawLine(contentStream, 80, pos - 68, 555, 660);
		drawLine(contentStream, 80, pos - 84, 555, 644);
		drawLine(contentStream, 80, pos - 100, 555, 628);
		drawLine(contentStream, 215, pos - 100, 215, pos - 4);

		setText(contentStream, fontBold, 11, 85, p, "A. Signaturdetails");
		p -= 16;
		setText(contentStream, font, 10, 85, p, "Signaturzeitpunkt");
		setDateValue(contentStream, font, 220, p, signtime);
		p -= 16;
		setText(contentStream, font, 10, 85, p, "Zeitpunkt der Prüfung");
		if (vr != null && vr.getVerificationTimeInfo() != null && vr.getVerificationTimeInfo().getVerificationTime() != null)
			setDateValue(contentStream, font, 220, p, vr.getVerificationTimeInfo().getVerificationTime().getTime());
		else
			setDateValue(contentStream, font, 220, p, new Date());
		p -= 16;
		setText(contentStream, font, 10, 85, p, "Dokumentgröße in Bytes");
		setIntValue(contentStream, font, 220, p, size);
		p -= 16;
		setText(contentStream, font, 10, 85, p, "Hashalgorithmus");
		// Stays empty when the report names no signature algorithm; getHashAlg and getSigAlg then
		// return it unchanged, leaving both cells blank.
		String algName = "";
		if (dsr != null && dsr.getSignatureOK() != null && dsr.getSignatureOK().getSignatureAlgorithm() != null)
			algName = dsr.getSignatureOK().getSignatureAlgorithm().getAlgorithm();
		setTextValue(contentStream, font, 220, p, getHashAlg(algName));
		p -= 16;
		setText(contentStream, font, 10, 85, p, "Signaturalgorithmus");
		setTextValue(contentStream, font, 220, p, getSigAlg(algName));
		p -= 16;
		setText(contentStream, font, 10, 85, p, "Schlüssellänge in Bits");
		// Prints 0 when there is no signer certificate or its key cannot be read.
		setIntValue(contentStream, font, 220, p, dsr != null ? getKeySize(dsr.getCertificatePathValidity()) : getKeySize(null));

		p -= 20;

		// Notices use 0xaaaa00 for missing data, 0x00cc00 for a match and red for a mismatch, each
		// reset to black so later text is unaffected.
		if (dsr == null || dsr.getSignatureOK() == null || dsr.getSignatureOK().getSigMathOK() == null) {
			contentStream.setNonStrokingColor(new Color(0xaaaa00));
			setText(contentStream, font, 10, 85, p, "Es liegen keine Ergebnisse der mathematischen Signaturprüfung vor");
			p -= 18;
			contentStream.setNonStrokingColor(Color.BLACK);
		} else if (VALID.equals(dsr.getSignatureOK().getSigMathOK().getResultMajor())) {
			contentStream.setNonStrokingColor(new Color(0xcc00));
			setText(contentStream, font, 10, 85, p, "Der vom Unterzeichner signierte Hashwert passt zu den signierten Daten");
			p -= 18;
			contentStream.setNonStrokingColor(Color.BLACK);
		} else {
			contentStream.setNonStrokingColor(new Color(0xff0000));
			setText(contentStream, font, 10, 85, p, "Der vom Unterzeichner signierte Hashwert passt NICHT zu den signierten Daten");
			p -= 18;
			contentStream.setNonStrokingColor(Color.BLACK);
		}

		return p;
	}

	/**
	 * Draws one certificate block at left margin 80 or 40 and returns the next free y. Trace from
	 * pos 753: the header sits at 753, subject at 737, and the issuer's C row at 561 (pos - 192).
	 * The gap gives 541 and the notice returns 523. Row lines stop at pos - 196 and the column
	 * divider at l + 135.
	 */
	private static int setCertificateDetails(PDPageContentStream contentStream, int pos, boolean isSigner, boolean isOdd, String subject, String serial, Date from,
			Date to, Date check, String icn, String isn, String il, String iou, String io, String ic, int status, Date revoked) throws IOException {
		int p = pos;
		int l = 80;

		if (!isOdd)
			l = 40;

		contentStream.setNonStrokingColor(0.75f);
		contentStream.addRect(l, pos - 4, 475, 16);
		contentStream.fill();
		contentStream.setNonStrokingColor(0);

		// Edge above the block; on issuer pages it separates the second block from the first,
		// since setupTable draws only the outer outline.
		drawLine(contentStream, l, pos + 12, l + 475, pos + 12);

		drawLine(contentStream, l, pos - 4, l + 475, pos - 4);
		drawLine(contentStream, l, pos - 20, l + 475, pos - 20);
		drawLine(contentStream, l, pos - 36, l + 475, pos - 36);
		drawLine(contentStream, l, pos - 52, l + 475, pos - 52);
		drawLine(contentStream, l, pos - 68, l + 475, pos - 68);
		drawLine(contentStream, l, pos - 84, l + 475, pos - 84);
		drawLine(contentStream, l, pos - 100, l + 475, pos - 100);
		drawLine(contentStream, l, pos - 196, l + 475, pos - 196);
		drawLine(contentStream, l + 135, pos - 196, l + 135, pos - 4);

		if (isSigner) {
			setText(contentStream, fontBold, 11, l + 5, p, "B. Signaturzertifikatdetails");
			p -= 16;
		} else {
			setText(contentStream, fontBold, 11, l + 5, p, "D. Herausgeberzertifikatdetails");
			p -= 16;
		}

		setText(contentStream, font, 10, l + 5, p, "Inhaber des Zertifikats");
		setTextValue(contentStream, font, l + 140, p, subject);
		p -= 16;
		setText(contentStream, font, 10, l + 5, p, "Typ");
		if (isSigner)
			setTextValue(contentStream, font, l + 140, p, "Nutzerzertifikat");
		else
			setTextValue(contentStream, font, l + 140, p, "Ausstellerzertifikat");
		p -= 16;
		setText(contentStream, font, 10, l + 5, p, "Seriennummer (hex)");
		setTextValue(contentStream, font, l + 140, p, serial);
		p -= 16;
		setText(contentStream, font, 10, l + 5, p, "Zertifikat gültig seit");
		setDateValue(contentStream, font, l + 140, p, from);
		p -= 16;
		setText(contentStream, font, 10, l + 5, p, "Zertifikat gültig bis");
		setDateValue(contentStream, font, l + 140, p, to);
		p -= 16;
		setText(contentStream, font, 10, l + 5, p, "Zeitpunkt der Prüfung");
		setDateValue(contentStream, font, l + 140, p, check);
		p -= 16;
		setText(contentStream, font, 10, l + 5, p, "Aussteller des Zertifikats");
		setText(contentStream, font, 10, l + 140, p, "CN");
		setText(contentStream, font, 10, l + 155, p, ":");
		setTextValue(contentStream, font, l + 160, p, icn);
		p -= 16;
		setText(contentStream, font, 10, l + 140, p, "SN");
		setText(contentStream, font, 10, l + 155, p, ":");
		setTextValue(contentStream, font, l + 160, p, isn);
		p -= 16;
		setText(contentStream, font, 10, l + 140, p, "L");
		setText(contentStream, font, 10, l + 155, p, ":");
		setTextValue(contentStream, font, l + 160, p, il);
		p -= 16;
		setText(contentStream, font, 10, l + 140, p, "OU");
		setText(contentStream, font, 10, l + 155, p, ":");
		setTextValue(contentStream, font, l + 160, p, iou);
		p -= 16;
		setText(contentStream, font, 10, l + 140, p, "O");
		setText(contentStream, font, 10, l + 155, p, ":");
		setTextValue(contentStream, font, l + 160, p, io);
		p -= 16;
		setText(contentStream, font, 10, l + 140, p, "C");
		setText(contentStream, font, 10, l + 155, p, ":");
		setTextValue(contentStream, font, l + 160, p, ic);

		p -= 20;

		// The order decides the notice: a null subject wins over any status, 2 with a revocation
		// time prints the date, 2 without one prints a plain revoked notice, and any other status
		// (0) is shown as valid.
		if (subject == null) {
			contentStream.setNonStrokingColor(new Color(0xaaaa00));
			setText(contentStream, font, 10, l + 5, p, "Es liegen keine Informationen zum Zertifikat vor");
			p -= 18;
			contentStream.setNonStrokingColor(Color.BLACK);
		} else if (status == -1) {
			contentStream.setNonStrokingColor(new Color(0xaaaa00));
			setText(contentStream, font, 10, l + 5, p, "Das Zertifikat konnte nicht geprüft werden");
			p -= 18;
			contentStream.setNonStrokingColor(Color.BLACK);
		} else if (status == 1) {
			contentStream.setNonStrokingColor(new Color(0xaaaa00));
			setText(contentStream, font, 10, l + 5, p, "Das Zertifikat ist nicht bekannt");
			p -= 18;
			contentStream.setNonStrokingColor(Color.BLACK);
		} else if (status == 2 && revoked.getTime() != 0) {
			contentStream.setNonStrokingColor(new Color(0xff0000));
			setText(contentStream, font, 10, l + 5, p, "Das Zertifikat wurde am " + sdf.format(revoked) + " gesperrt");
			p -= 18;
			contentStream.setNonStrokingColor(Color.BLACK);
		} else if (status == 2) {
			contentStream.setNonStrokingColor(new Color(0xff0000));
			setText(contentStream, font, 10, l + 5, p, "Das Zertifikat wurde gesperrt");
			p -= 18;
			contentStream.setNonStrokingColor(Color.BLACK);
		} else {
			contentStream.setNonStrokingColor(new Color(0xcc00));
			setText(contentStream, font, 10, l + 5, p, "Das Zertifikat wurde als gültig bestätigt");
			p -= 18;
			contentStream.setNonStrokingColor(Color.BLACK);
		}

		return p;
	}

	/**
	 * Draws section C and returns the next free y. Trace from pos 400: eight rows under the header
	 * leave p at 256, and setupTable's edge at 268 closes the table at the divider's end 400 -
	 * 132. Only the top three row lines are drawn. When check is null, the method draws that
	 * bottom line itself and returns 234 after the notice.
	 */
	private static int setOCSPDetails(PDPageContentStream contentStream, int pos, Date check, int status, String[] dn) throws IOException {
		int p = pos;

		contentStream.setNonStrokingColor(0.75f);
		contentStream.addRect(80, pos - 4, 475, 16);
		contentStream.fill();
		contentStream.setNonStrokingColor(0);

		drawLine(contentStream, 80, pos + 12, 555, pos + 12);

		drawLine(contentStream, 80, pos - 4, 555, pos - 4);
		drawLine(contentStream, 80, pos - 20, 555, pos - 20);
		drawLine(contentStream, 80, pos - 36, 555, pos - 36);

		drawLine(contentStream, 215, pos - 132, 215, pos - 4);

		setText(contentStream, fontBold, 11, 85, p, "C. Online-Sperrabfrage für Signaturzertifikat");
		p -= 16;
		setText(contentStream, font, 10, 85, p, "Zugriff erfolgte am");
		setDateValue(contentStream, font, 220, p, check);
		p -= 16;
		
		setText(contentStream, font, 10, 85, p, "OCSP-Status");
		// The status is shown only when check is set; -1 matches no case and leaves the cell
		// empty.
		if (check != null) {
			if (status == 1)
				setTextValue(contentStream, font, 220, p, "Unbekannt");
			else if (status == 2)
				setTextValue(contentStream, font, 220, p, "Widerrufen / Gesperrt");
			else if (status == 0)
				setTextValue(contentStream, font, 220, p, "Gültig");
		}
		p -= 16;

		setText(contentStream, font, 10, 85, p, "Dienst");
		setText(contentStream, font, 10, 220, p, "CN");
		setText(contentStream, font, 10, 235, p, ":");
		// dn is null when no OCSP response was embedded; entries can also be null when getOCSPData
		// returned before filling them, and setTextValue then prints nothing.
		setTextValue(contentStream, font, 240, p, dn != null ? dn[0] : "");
		p -= 16;
		setText(contentStream, font, 10, 220, p, "SN");
		setText(contentStream, font, 10, 235, p, ":");
		setTextValue(contentStream, font, 240, p, dn != null ? dn[1] : "");
		p -= 16;
		setText(contentStream, font, 10, 220, p, "L");
		setText(contentStream, font, 10, 235, p, ":");
		setTextValue(contentStream, font, 240, p, dn != null ? dn[2] : "");
		p -= 16;
		setText(contentStream, font, 10, 220, p, "OU");
		setText(contentStream, font, 10, 235, p, ":");
		setTextValue(contentStream, font, 240, p, dn != null ? dn[3] : "");
		p -= 16;
		setText(contentStream, font, 10, 220, p, "O");
		setText(contentStream, font, 10, 235, p, ":");
		setTextValue(contentStream, font, 240, p, dn != null ? dn[4] : "");
		p -= 16;
		setText(contentStream, font, 10, 220, p, "C");
		setText(contentStream, font, 10, 235, p, ":");
		setTextValue(contentStream, font, 240, p, dn != null ? dn[5] : "");
		p -= 16;

		if (check == null) {
			p -= 4;

			drawLine(contentStream, 80, pos - 132, 555, pos - 132);

			contentStream.setNonStrokingColor(new Color(0xaaaa00));
			setText(contentStream, font, 10, 85, p, "Es liegen keine Ergebnisse der OCSP-Prüfung vor");
			p -= 18;
			contentStream.setNonStrokingColor(Color.BLACK);
		}

		return p;
	}

	/**
	 * Each call opens and closes its own text object, so font and position never carry over
	 * between calls.
	 */
	private static void setText(PDPageContentStream contentStream, PDFont localFont, int size, int x, int y, String text) throws IOException {
		contentStream.beginText();
		contentStream.setFont(localFont, size);
		contentStream.newLineAtOffset(x, y);
		contentStream.showText(text);
		contentStream.endText();
	}

	/**
	 * Outer frame of a table, 475 points wide from left margin 80 (isOdd true) or 40, between y
	 * high and low.
	 */
	private static void setupTable(PDPageContentStream contentStream, int low, int high, boolean isOdd) throws IOException {
		int l = 80;

		if (!isOdd)
			l = 40;

		drawLine(contentStream, l, high, l + 475, high); // horizontal
		drawLine(contentStream, l, low, l + 475, low); // horizontal
		drawLine(contentStream, l, high, l, low);
		drawLine(contentStream, l + 475, high, l + 475, low);
	}

	/**
	 * A null date leaves the cell empty.
	 */
	private static void setDateValue(PDPageContentStream contentStream, PDFont localFont, int x, int y, Date date) throws IOException {
		if (date != null)
			setText(contentStream, localFont, 10, x, y, sdf.format(date));
	}

	private static void setIntValue(PDPageContentStream contentStream, PDFont localFont, int x, int y, int size) throws IOException {
		setText(contentStream, localFont, 10, x, y, nf.format(size));
	}

	/**
	 * Shrinks long values to fit the column: below 33 characters at 10 points, 33 to 40 at 8, 41
	 * to 46 at 7, 47 to 54 at 6. Longer values are cut to 55 characters at 6 points, so a
	 * 60-character URI shows only its first 55.
	 */
	private static void setTextValue(PDPageContentStream contentStream, PDFont localFont, int x, int y, String text) throws IOException {
		if (text == null)
			return;

		if (text.length() < 33)
			setText(contentStream, localFont, 10, x, y, text);
		else if (text.length() < 41)
			setText(contentStream, localFont, 8, x, y, text);
		else if (text.length() < 47)
			setText(contentStream, localFont, 7, x, y, text);
		else if (text.length() < 55)
			setText(contentStream, localFont, 6, x, y, text);
		else
			setText(contentStream, localFont, 6, x, y, text.substring(0, 55));
	}

	/**
	 * Exact string match on two XML signature URIs; any other value, including an empty one, is
	 * returned unchanged for display. getSigAlg below follows the same rule.
	 */
	private static String getHashAlg(String alg) {
		if (alg.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"))
			return "SHA-256";

		if (alg.equals("http://www.w3.org/2000/09/xmldsig#rsa-sha1"))
			return "SHA-1";

		return alg;
	}

	private static String getSigAlg(String alg) {
		if (alg.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"))
			return "RSA";

		if (alg.equals("http://www.w3.org/2000/09/xmldsig#rsa-sha1"))
			return "RSA";

		return alg;
	}

	/**
	 * Finds the signer entry with the same issuer-and-serial test as createReport, parses it with
	 * the JCA factory and returns the RSA modulus length, e.g. 2048. A non-RSA key fails the cast;
	 * the exception is logged and the scan continues, ending with 0 if nothing else matches.
	 */
	private static int getKeySize(CertificatePathValidityType cpv) {
		if (cpv == null || cpv.getCertificateIdentifier() == null || cpv.getPathValidityDetail() == null
				|| cpv.getPathValidityDetail().getCertificateValidityArray() == null)
			return 0;

		for (CertificateValidityType cv : cpv.getPathValidityDetail().getCertificateValidityArray())
			if (cv.getCertificateIdentifier().getX509IssuerName().equals(cpv.getCertificateIdentifier().getX509IssuerName())
					&& cv.getCertificateIdentifier().getX509SerialNumber().equals(cpv.getCertificateIdentifier().getX509SerialNumber())) {
				try {
					X509Certificate xc = (X509Certificate) certFac.generateCertificate(new ByteArrayInputStream(cv.getCertificateValue()));
					return ((RSAPublicKey) xc.getPublicKey()).getModulus().bitLength();
				} catch (Exception exc) {
					FehlerLogger.writeFehlerLog(null, "error in getKeySize: ", exc);
				}
			}

		return 0;
	}

	/** Joins the string values of all RDNs of the given type, in reverse order, separated by "+". */
	private static String getRDN(ASN1ObjectIdentifier alg, X500Name name) {
		StringWriter sw = new StringWriter();
		RDN[] rdn = name.getRDNs(alg);

		// Walks the matching RDNs from last to first. With two OU values "A" then "B" in encoding
		// order the result is "B+A", and values within a multi-valued RDN are also joined with
		// "+". Non-string values are skipped, and no match yields an empty string.
		for (int i = (rdn.length - 1); i >= 0; i--) {
			AttributeTypeAndValue[] aavs = rdn[i].getTypesAndValues();

			for (int j = 0; j < aavs.length; j++) {
				if (aavs[j].getValue() instanceof ASN1String) {
					sw.append(((ASN1String) aavs[j].getValue()).getString());

					if ((j + 1) < aavs.length)
						sw.append("+");
				}
			}

			if (i != 0)
				sw.append("+");
		}

		return sw.toString();
	}

	/**
	 * Returns -1 unless the response status is 0 (successful) and the basic response embeds
	 * certificates and a non-empty signature. It finds the responder certificate by subject name,
	 * or else by key hash, and fills dn from it. Only the first single response decides the
	 * result: 1 unknown, 2 revoked (with revoked set), otherwise 0.
	 */
	private static int getOCSPData(byte[] ocspres, Date date, String[] dn, Date revoked) throws Exception {
		OCSPResp oresponse = new OCSPResp(ocspres);

		// 0 = successful response
		if (oresponse.getStatus() != 0)
			return -1;

		BasicOCSPResp ores = (BasicOCSPResp) oresponse.getResponseObject();
		// Written before any later check, so the caller's check date holds producedAt even when
		// this method goes on to return -1.
		date.setTime(ores.getProducedAt().getTime());

		X509CertificateHolder[] certs = ores.getCerts();

		if (certs != null && certs.length != 0 && ores.getSignature() != null && ores.getSignature().length != 0) {
			ResponderID respID = ores.getResponderId().toASN1Primitive();
			X500Name name = respID.getName();
			byte keyhash[] = respID.getKeyHash();

			X509CertificateHolder xocspcert = null;

			// The scan does not stop at a match, so the last matching certificate wins.
			for (int i = 0; i < certs.length; i++) {
				X509CertificateHolder xc = certs[i];

				if (name != null) {
					if (xc.getSubject().equals(name))
						xocspcert = xc;
				} else {
					// Without a responder name the responder is identified by key hash: the SHA-1
					// of the subject public key bit string, without its algorithm identifier,
					// compared byte for byte.
					MessageDigest md = MessageDigest.getInstance("SHA-1");
					byte hash[] = md.digest(xc.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());

					if (Arrays.equals(keyhash, hash))
						xocspcert = xc;
				}
			}

			if (xocspcert == null)
				return -1;

			dn[0] = getRDN(BCStyle.CN, xocspcert.getSubject());
			dn[1] = getRDN(BCStyle.SN, xocspcert.getSubject());
			dn[2] = getRDN(BCStyle.L, xocspcert.getSubject());
			dn[3] = getRDN(BCStyle.OU, xocspcert.getSubject());
			dn[4] = getRDN(BCStyle.O, xocspcert.getSubject());
			dn[5] = getRDN(BCStyle.C, xocspcert.getSubject());

			SingleResp[] sres = ores.getResponses();

			if (sres[0].getCertStatus() instanceof UnknownStatus)
				return 1;

			if (sres[0].getCertStatus() instanceof RevokedStatus) {
				RevokedStatus rs = (RevokedStatus) sres[0].getCertStatus();

				revoked.setTime(rs.getRevocationTime().getTime());

				return 2;
			}

			return 0;
		}

		return -1;
	}

	/**
	 * Each segment is stroked at once with the current line width, so drawing it needs no path
	 * state from earlier calls.
	 */
	private static void drawLine(PDPageContentStream contentStream, int xStart, int yStart, int xEnd, int yEnd) throws IOException {
		contentStream.moveTo(xStart, yStart);
		contentStream.lineTo(xEnd, yEnd);
		contentStream.stroke();
	}

}
