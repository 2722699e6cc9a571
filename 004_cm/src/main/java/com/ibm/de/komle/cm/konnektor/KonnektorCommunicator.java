package com.ibm.de.komle.cm.konnektor;

import com.ibm.de.komle.cm.konnektor.data.Card;
import com.ibm.de.komle.cm.konnektor.data.Cert;
import com.ibm.de.komle.cm.konnektor.data.KonnektorServiceCollection;
import com.ibm.de.komle.cm.konnektor.data.VerifyResult;
import com.ibm.de.komle.cm.logger.AblaufLogger;
import com.ibm.de.komle.cm.logger.KonnektorProtocolLogger;
import com.ibm.de.komle.cm.logger.PerformanceLogger;
import com.ibm.de.komle.cm.util.StringVersionComparator;

import de.gematik.ws.conn.cardService.v81.CardInfoType;
import de.gematik.ws.conn.cardService.v81.GetPinStatusDocument;
import de.gematik.ws.conn.cardService.v81.GetPinStatusResponseDocument;
import de.gematik.ws.conn.cardService.v81.VerifyPinDocument;
import de.gematik.ws.conn.cardServiceCommon.v20.CardTypeType;
import de.gematik.ws.conn.cardServiceCommon.v20.PinResponseType;
import de.gematik.ws.conn.certificateService.v60.ReadCardCertificateDocument;
import de.gematik.ws.conn.certificateService.v60.ReadCardCertificateResponseDocument;
import de.gematik.ws.conn.certificateService.v60.VerifyCertificateDocument;
import de.gematik.ws.conn.certificateService.v60.VerifyCertificateResponseDocument;
import de.gematik.ws.conn.certificateServiceCommon.v20.X509DataInfoListType;
import de.gematik.ws.conn.connectorCommon.v50.StatusDocument;
import de.gematik.ws.conn.encryptionService.v61.DecryptDocumentDocument1;
import de.gematik.ws.conn.encryptionService.v61.DecryptDocumentResponseDocument;
import de.gematik.ws.conn.encryptionService.v61.EncryptDocumentDocument1;
import de.gematik.ws.conn.encryptionService.v61.EncryptDocumentResponseDocument;
import de.gematik.ws.conn.encryptionService.v61.KeyOnCardType;
import de.gematik.ws.conn.eventService.v72.GetCardsDocument;
import de.gematik.ws.conn.eventService.v72.GetCardsResponseDocument;
import de.gematik.ws.conn.signatureService.v74.DocumentType;
import de.gematik.ws.conn.signatureService.v74.GetJobNumberDocument;
import de.gematik.ws.conn.signatureService.v74.SignDocumentDocument1;
import de.gematik.ws.conn.signatureService.v74.SignRequestDocument;
import de.gematik.ws.conn.signatureService.v74.SignResponseDocument;
import de.gematik.ws.conn.signatureService.v74.TvModeDocument;
import de.gematik.ws.conn.signatureService.v74.VerificationResultType;
import de.gematik.ws.conn.signatureService.v74.VerifyDocumentDocument1;
import de.gematik.ws.conn.signatureService.v74.VerifyDocumentResponseDocument;
import de.gematik.ws.tel.error.v20.ErrorDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.namespace.QName;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.xmlsoap.schemas.soap.envelope.Body;
import org.xmlsoap.schemas.soap.envelope.EnvelopeDocument;
import org.xmlsoap.schemas.soap.envelope.FaultDocument;

import x0CoreSchema.oasisNamesTcDss1.AnyType;
import x0CoreSchema.oasisNamesTcDss1.Base64SignatureDocument;
import x0CoreSchema.oasisNamesTcDss1.PropertiesDocument;
import x0CoreSchema.oasisNamesTcDss1.PropertiesType;
import x0CoreSchema.oasisNamesTcDss1.PropertyDocument;
import x0CoreSchema.oasisNamesTcDss1.SignatureObjectDocument;

import x0ProfilesVerificationreportSchema.oasisNamesTcDssX1.ReturnVerificationReportDocument;
import x0ProfilesVerificationreportSchema.oasisNamesTcDssX1.VerificationReportType;

/**
 * Stellt Methoden zur Verfügung, mit denen der Konnektor aufgerufen werden kann.
 *
 */
public class KonnektorCommunicator implements AutoCloseable
{
	private KonnektorServiceCollection						konnektorServices		= null;
	private PoolingHttpClientConnectionManager	mgr									= null;
	private CloseableHttpClient									httpclient					= null;
	private RequestConfig												reqCfg							= null;

	public KonnektorCommunicator(KonnektorServiceCollection konnektorServices,
											  													PoolingHttpClientConnectionManager mgr,
												  													CloseableHttpClient httpclient, 
												  													RequestConfig reqCfg)
	{
		this.konnektorServices = konnektorServices;
		this.mgr = mgr;
		this.httpclient = httpclient;
		this.reqCfg = reqCfg;
	} // Konstruktor

	
	/**
	 * @return true: unterstützte ECC-Algorithmen
	 */
	public boolean isCapableOfEccEncryption()
	{
		// Both service versions must meet the minimums, signature 7.4.1 and encryption 6.1.1. A
		// version string that cannot be parsed counts as not capable instead of raising an error.
		try
		{
			// Signature 7.4.1
			String version = konnektorServices.getSignatureService().getVersion();
			// compare(required, version) is below 0 when the version is lower than the one required.
			int comparisonResult = StringVersionComparator.compare("7.4.1", version);
			if (comparisonResult < 0)
			{
				return false;
			}

			// Verschlüsselungsdienst 6.1.1
			version = konnektorServices.getEncryptionService().getVersion();
			comparisonResult = StringVersionComparator.compare("6.1.1", version);
			if (comparisonResult >= 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (NumberFormatException e)
		{
			// A NumberFormatException thrown by the comparator, for example for a version such as
			// "7.4.x", makes the method return false.
			return false;
		}
	} // public boolean isCapableOfEccEncryption

	
	/**
	 * Closes the client first, then the pool manager. Both were passed in from outside, so after
	 * close() they are also unusable for anyone else who shares them.
	 */
	@Override
	public void close()
		throws Exception
	{
		httpclient.close();
		mgr.close();
	} // public void close


	/**
	 * Ermöglicht dem Clientmodul das Auslesen aller auf den Kartenterminals des Arbeitsplatzes steckenden SMC-B.
	 * @param actId ID für Logging
	 * @param clientSystemId Identifikator des Clientsystems.
	 * @param mandantId Mandant, dessen Karten gelesen werden sollen.
	 * @param workplaceId Arbeitsplatz, dessen Karten gelesen werden sollen.
	 * @return Eine List mit zugreifbaren Karten (mindestens 0 Elemente)
	 * @throws KonnektorException 
	 */
	public List<Card> getSignatureCardHandles(String actId,
										String clientSystemId, 
										String mandantId, 
										String workplaceId)
		throws KonnektorException
	{
		// Reads only SMC-B cards, because the card type is fixed in the request. Zero cards give
		// an empty list.
		AblaufLogger.writeAblaufLogDetailed(actId, "getSignatureCardHandles called");
		
		// build SOAP request
		EnvelopeDocument soapReq = EnvelopeDocument.Factory.newInstance();
		soapReq.addNewEnvelope();
		soapReq.getEnvelope().addNewBody();
		GetCardsDocument.GetCards gc = soapReq.getEnvelope().getBody().addNewGetCards();

		gc.setCardType(CardTypeType.SMC_B);
		gc.addNewContext();
		gc.getContext().setClientSystemId(clientSystemId);
		gc.getContext().setMandantId(mandantId);
		gc.getContext().setWorkplaceId(workplaceId);
		// MandantWide=false limits the query to the given workplace and does not cover all of the
		// mandant's terminals.
		gc.setMandantWide(false);
		
		StringWriter sw = new StringWriter();
		try
		{
			// The request is serialized into a string before sending, so the same text can appear
			// in the trace log and in the HTTP entity.
			soapReq.save(sw);
			soapReq = null;
		}
		catch (Exception ex)
		{
			throw new KonnektorException(ex.getLocalizedMessage(), null, ex);
		}

		List<Card> res = new ArrayList<Card>();
		try
		{
			Body soapResultBody = getSoapResultBody(konnektorServices.getEndpointLocation(KonnektorServiceCollection.KonnektorServiceName.EVENT), KonnektorMethod.GET_CARDS, sw.toString(), actId);
			sw = null;

			if (!soapResultBody.isSetGetCardsResponse())
			{
				throw new KonnektorException("Keine passende Antwort vom Konnektor", null, null);
			}

			GetCardsResponseDocument.GetCardsResponse gcr = soapResultBody.getGetCardsResponse();
			soapResultBody = null;
			// Every result other than "OK", for example "Warning", is treated as an error.
			if (!gcr.getStatus().getResult().toString().equals("OK"))
			{
				String eMsg = "Fehlermeldung vom Konnektor: " + getKonnektorErrorMsg(actId, gcr.getStatus());
				throw new KonnektorException(eMsg, gcr.getStatus().getError(), null);
			}

			// getCards() is not checked for null. If the list element is missing, the resulting
			// NullPointerException is wrapped as a KonnektorException.
			for (CardInfoType ci: gcr.getCards().getCardArray())
			{
				Card c = new Card();
				c.handle = ci.getCardHandle();
				c.holder = ci.getCardHolderName();
				c.type = ci.getCardType().toString();
				// Expiration date and insert time are optional in the response. They are copied
				// only when present, otherwise the Card fields keep their default values.
				if (ci.getCertificateExpirationDate() != null)
				{
					c.expiration = ci.getCertificateExpirationDate().getTime();
				}
				c.ctid = ci.getCtId();
				c.iccsn = ci.getIccsn();
				if (ci.getInsertTime() != null)
				{
					c.insert = ci.getInsertTime().getTime();
				}
				c.kvnr = ci.getKvnr();
				c.slotid = ci.getSlotId();
				res.add(c);
			} // for

			return res;
		} // try
		catch (Exception e)
		{
			// Also catches the KonnektorExceptions thrown inside the try block and wraps them
			// again. The Konnektor error part set above is lost in the process and survives only
			// in the cause.
			throw new KonnektorException(e.getLocalizedMessage(), null, e);
		} // catch
	} // public List<Card> getSignatureCardHandles


	/**
	 * Ermöglicht dem Clientmodul das Auslesen der auf den Kartenterminals des Arbeitsplatzes steckenden
	 * SMC-B, HSM-B und ZOD_2.0 sowie, falls eine userId angegeben ist, der HBA.
	 * @param actId ID für Logging
	 * @param clientSystemId Identifikator des Clientsystems.
	 * @param mandantId Mandant, dessen Karten gelesen werden sollen.
	 * @param userId Identifikation für den authentifizierten Benutzer. Default wird keine NutzerId gesetzt, also kein Nutzerzugriff für den HBA durchgeführt.
	 * @param workplaceId Arbeitsplatz, dessen Karten gelesen werden sollen.
	 * @return Eine List mit zugreifbaren Karten (mindestens 0 Elemente)
	 * @throws KonnektorException 
	 */
	public List<Card> getAllHbaSmcbCards(String actId,
									String clientSystemId,
									String mandantId,
									String userId,
									String workplaceId)
		throws KonnektorException
	{
		// Unlike getSignatureCardHandles, no card type is set in the request. The filtering
		// happens afterwards on the client side.
		AblaufLogger.writeAblaufLogDetailed(actId, "getAllHbaSmcbCards called");
		
		// build SOAP request
		EnvelopeDocument soapReq = EnvelopeDocument.Factory.newInstance();
		soapReq.addNewEnvelope();
		soapReq.getEnvelope().addNewBody();
		GetCardsDocument.GetCards gc = soapReq.getEnvelope().getBody().addNewGetCards();

		gc.addNewContext();
		gc.getContext().setClientSystemId(clientSystemId);
		gc.getContext().setMandantId(mandantId);
		// Without a userId the Konnektor is not asked for user access to the HBA.
		if (userId != null)
		{
			gc.getContext().setUserId(userId);
		}
		gc.getContext().setWorkplaceId(workplaceId);
		gc.setMandantWide(false);

		StringWriter sw = new StringWriter();
		try
		{
			soapReq.save(sw);
			soapReq = null;
		}
		catch (Exception ex)
		{
			throw new KonnektorException(ex.getLocalizedMessage(), null, ex);
		}

		List<Card> res = new ArrayList<Card>();
		try
		{
			Body soapResultBody = getSoapResultBody(konnektorServices.getEndpointLocation(KonnektorServiceCollection.KonnektorServiceName.EVENT),
					KonnektorMethod.GET_CARDS, sw.toString(), actId);
			sw = null;

			if (!soapResultBody.isSetGetCardsResponse())
			{
				throw new KonnektorException("Keine passende Antwort vom Konnektor", null, null);
			}

			GetCardsResponseDocument.GetCardsResponse gcr = soapResultBody.getGetCardsResponse();
			soapResultBody = null;
			if (!gcr.getStatus().getResult().toString().equals("OK"))
			{
				String eMsg = "Fehlermeldung vom Konnektor: " + getKonnektorErrorMsg(actId, gcr.getStatus());
				throw new KonnektorException(eMsg, gcr.getStatus().getError(), null);
			}

			for (CardInfoType ci : gcr.getCards().getCardArray())
			{
				Card c = new Card();
				c.handle = ci.getCardHandle();
				c.holder = ci.getCardHolderName();
				c.type = ci.getCardType().toString();
				if (ci.getCertificateExpirationDate() != null)
				{
					c.expiration = ci.getCertificateExpirationDate().getTime();
				}
				c.ctid = ci.getCtId();
				c.iccsn = ci.getIccsn();
				if (ci.getInsertTime() != null)
				{
					c.insert = ci.getInsertTime().getTime();
				}
				c.kvnr = ci.getKvnr();
				c.slotid = ci.getSlotId();
				// HBA cards are returned only when a userId was given. The prefix check covers all
				// types that start with "HBA".
				if (c.type.startsWith("HBA") && userId != null)
				{
					res.add(c);
				}
				// Of the institution cards, only SMC-B, HSM-B and ZOD_2.0 are kept. All other card
				// types are dropped silently.
				if (c.type.equals("SMC-B") || c.type.equals("HSM-B") || c.type.equals("ZOD_2.0"))
				{
					res.add(c);
				}
			} // for

			KonnektorProtocolLogger.writeDebug(actId, "getAllHbaSmcbCards returns " + res.size() + " card(s)");
			return res;
		} // try
		catch (Exception e)
		{
			throw new KonnektorException(e.getLocalizedMessage(), null, e);
		}
	} // public List<Card> getAllHbaSmcbCards

	
	/**
	 * Signiere eine E-Mail-Nachricht.
	 * @param actId ID für Logging
	 * @param cardHandle Karte, mit der die Signatur durchgeführt werden soll. Muss zuerst mit der von getSignatureCardHandles ermittelt werden.
	 * @param clientSystemId Identifikator des Clientsystems.
	 * @param mandantId Mandant, dessen Karten gelesen werden sollen. Muss mit Client-Konfiguration übereinstimmen.
	 * @param workplaceId Arbeitsplatz, dessen Karten gelesen werden sollen.
	 * @param recipients Map: email-Adresse als Key, Liste mit den zugehörigen Zertifikaten (DER-encoded)
	 * @param msg zu signierende Nachricht.
	 * @return signierte Nachricht
	 * @throws KonnektorException 
	 */
	public byte[] signMessage(String actId, 
										String cardHandle,
										String clientSystemId,
										String mandantId,
										String workplaceId,
										Map<String, List<byte []>> recipients,
										byte [] msg)
		throws KonnektorException
	{
		// Flow: fetch a job number, build a CMS SignDocument with the recipient attribute, and
		// check the response for status, verification report and signature data.
		AblaufLogger.writeAblaufLogDetailed(actId, "signMessage called");
		
		// The job number is fetched with a separate Konnektor call beforehand. If that call fails,
		// no signature request is sent.
		String jn = getJobNumber(actId, clientSystemId, mandantId, workplaceId);
		Random rnd = new Random();
		// The ID is used both as document ID and as request ID, so the response can be matched to
		// the request. java.util.Random may give negative values, for example "QES-12345".
		String id = "QES" + rnd.nextInt();
		
		// build SOAP request
		EnvelopeDocument soapReq = EnvelopeDocument.Factory.newInstance();
		soapReq.addNewEnvelope();
		soapReq.getEnvelope().addNewBody();
		SignDocumentDocument1.SignDocument sd = soapReq.getEnvelope().getBody().addNewSignDocument();
		
		sd.addNewContext();
		sd.getContext().setClientSystemId(clientSystemId);
		sd.getContext().setMandantId(mandantId);
		sd.getContext().setWorkplaceId(workplaceId);
		
		sd.setCardHandle(cardHandle);
		
		sd.setJobNumber(jn);
		sd.setTvMode(TvModeDocument.TvMode.NONE);
		SignRequestDocument.SignRequest sr = sd.addNewSignRequest();
		
		DocumentType dt = sr.addNewDocument();
		dt.setID(id);
		dt.setShortText("KIM Mailmessage");
		dt.addNewBase64Data();
		dt.getBase64Data().setByteArrayValue(msg);

		SignRequestDocument.SignRequest.OptionalInputs oi = sr.addNewOptionalInputs();
		// CMS signature (RFC 5652). IncludeEContent=true embeds the message itself in the
		// signature object.
		oi.setSignatureType("urn:ietf:rfc:5652");
		oi.setIncludeEContent(true);
		PropertiesDocument.Properties p = oi.addNewProperties();
		PropertiesType pt = p.addNewSignedProperties();
		PropertyDocument.Property pp = pt.addNewProperty();
		// The recipient attribute travels as a Base64-encoded DER structure inside the element
		// CMSAttribute without a namespace, as a signed property.
		pp.setIdentifier("RecipientEmailsAttribute");
		AnyType at = pp.addNewValue();
		XmlObject attr = XmlObject.Factory.newInstance();
		XmlCursor attrCursor = attr.newCursor();
		// Moves the cursor into the empty document, so that beginElement creates the root element
		// and insertChars writes its text content.
		attrCursor.toNextToken();
		attrCursor.beginElement(new QName(null, "CMSAttribute"));
		try
		{
			// buildAttributes throws for a null map and for certificates that cannot be parsed.
			// Signing is then aborted before any network call.
			attrCursor.insertChars(Base64.getEncoder().encodeToString(buildAttributes(recipients)));
		}
		catch (Exception ex)
		{
			throw new KonnektorException(ex.getLocalizedMessage(), null, ex);
		}
		at.set(attr);
		
		sr.setIncludeRevocationInfo(false);

		sr.setRequestID(id);
		
		StringWriter sw = new StringWriter();
		try
		{
			soapReq.save(sw);
			soapReq = null;
		}
		catch (Exception ex)
		{
			throw new KonnektorException(ex.getLocalizedMessage(), null, ex);
		}

		try
		{
			Body soapResultBody = getSoapResultBody(konnektorServices.getEndpointLocation(KonnektorServiceCollection.KonnektorServiceName.SIGNATURE), KonnektorMethod.SIGN_DOCUMENT, sw.toString(), actId);
			sw = null;
			
			if (!soapResultBody.isSetSignDocumentResponse())
			{
				throw new KonnektorException("Keine passende Antwort vom Konnektor", null, null);
			}

			// Only the first SignResponse is evaluated. Exactly one document is sent, and an empty
			// array throws and is wrapped.
			SignResponseDocument.SignResponse sres = soapResultBody.getSignDocumentResponse().getSignResponseArray(0);
			soapResultBody = null;
			if (!sres.getStatus().getResult().toString().equals("OK"))
			{
				String eMsg = "Fehlermeldung vom Konnektor: " + getKonnektorErrorMsg(actId, sres.getStatus());
				throw new KonnektorException(eMsg, sres.getStatus().getError(), null);
			}
			
			// ein VerificationReport in den OptionalOutputs zeigt an, dass enthaltene Signaturen nicht erfolgreich geprüft wurden
			if ((sres.getOptionalOutputs() != null) && (sres.getOptionalOutputs().getVerificationReport() != null))
			{
				throw new KonnektorException("Enthaltene Signaturen konnten nicht erfolgreich geprüft werden", null, null);
			}
			
			// SignatureObject
			SignatureObjectDocument.SignatureObject so = sres.getSignatureObject();
			sres = null;
			if (so == null)
			{
				throw new KonnektorException("Keine Inhaltsdaten vom Konnektor", null, null);
			}
			if (so.getBase64Signature() == null)
			{
				throw new KonnektorException("Keine validen Ausgabedaten vom Konnektor erhalten", null, null);
			}

			Base64SignatureDocument.Base64Signature bs = so.getBase64Signature();
			so = null;
			if ((bs.getByteArrayValue() == null) || (bs.getByteArrayValue().length == 0))
			{
				throw new KonnektorException("Keine Inhaltsdaten vom Konnektor", null, null);
			}
			try
			{
				return bs.getByteArrayValue();
			}
			catch (Exception exc)
			{
				throw new KonnektorException("Fehler beim encoden der Nachricht", null, exc);
			}
		} // try
		catch (Exception e)
		{
			throw new KonnektorException(e.getLocalizedMessage(), null, e);
		}
	} // public byte [] signMessage


	/**
	 * Fetches a job number from the signature service. The status of the response is not checked.
	 * Only the presence of the response element counts.
	 */
	private String getJobNumber(String actId, String clientSystemId, String mandantId, String workplaceId)
		throws KonnektorException
	{
		AblaufLogger.writeAblaufLogDetailed(actId, "getJobNumber called");
		
		// build SOAP request
		EnvelopeDocument soapReq = EnvelopeDocument.Factory.newInstance();
		soapReq.addNewEnvelope();
		soapReq.getEnvelope().addNewBody();
		GetJobNumberDocument.GetJobNumber gjn = soapReq.getEnvelope().getBody().addNewGetJobNumber();
		
		gjn.addNewContext();
		gjn.getContext().setClientSystemId(clientSystemId);
		gjn.getContext().setMandantId(mandantId);
		gjn.getContext().setWorkplaceId(workplaceId);
		
		StringWriter sw = new StringWriter();
		try
		{
			soapReq.save(sw);
			soapReq = null;
		}
		catch (Exception ex)
		{
			throw new KonnektorException(ex.getLocalizedMessage(), null, ex);
		}

		try
		{
			Body soapResultBody = getSoapResultBody(konnektorServices.getEndpointLocation(KonnektorServiceCollection.KonnektorServiceName.SIGNATURE), KonnektorMethod.GET_JOB_NUMBER, sw.toString(), actId);
			sw = null;
			
			if (!soapResultBody.isSetGetJobNumberResponse())
			{
				throw new KonnektorException("Keine passende Antwort vom Konnektor", null, null);
			}

			return soapResultBody.getGetJobNumberResponse().getJobNumber();
		} // try
		catch (Exception e)
		{
			throw new KonnektorException(e.getLocalizedMessage(), null, e);
		}
	} // private String getJobNumber


	/**
	 * Verify a message
	 * @param actId ID für Logging
	 * @param clientSystemId Identifikator des Clientsystems.
	 * @param mandantId Mandant, dessen Karten gelesen werden sollen. Muss mit Client-Konfiguration übereinstimmen.
	 * @param workplaceId Arbeitsplatz, dessen Karten gelesen werden sollen.
	 * @param msg zu verifizierende Nachricht.
	 * @return enthaelt Informationen zur Verifikation der Nachricht
	 * @throws KonnektorException 
	 */
	public VerifyResult verifyMessage(String actId, 
											String clientSystemId,
											String mandantId,
											String workplaceId,
											byte [] msg)
		throws KonnektorException
	{
		AblaufLogger.writeAblaufLogDetailed(actId, "verifyMessage called");
		// build SOAP request
        EnvelopeDocument soapReq = EnvelopeDocument.Factory.newInstance();
        soapReq.addNewEnvelope();
        soapReq.getEnvelope().addNewBody();
        VerifyDocumentDocument1.VerifyDocument vd = soapReq.getEnvelope().getBody().addNewVerifyDocument();
        
        vd.addNewContext();
        vd.getContext().setClientSystemId(clientSystemId);
        vd.getContext().setMandantId(mandantId);
        vd.getContext().setWorkplaceId(workplaceId);
        
        vd.setIncludeRevocationInfo(false);
        
        SignatureObjectDocument.SignatureObject so = vd.addNewSignatureObject();
        so.addNewBase64Signature();
        so.getBase64Signature().setByteArrayValue(msg);
        so.getBase64Signature().setType("urn:ietf:rfc:5652");
        
        VerifyDocumentDocument1.VerifyDocument.OptionalInputs oi = vd.addNewOptionalInputs();
        ReturnVerificationReportDocument.ReturnVerificationReport rvr = oi.addNewReturnVerificationReport();
        rvr.setExpandBinaryValues(false);
        rvr.setIncludeCertificateValues(true);
        rvr.setIncludeRevocationValues(true);
        rvr.setIncludeVerifier(false);
        rvr.setReportDetailLevel("urn:oasis:names:tc:dss:1.0:profiles:verificationreport:reportdetail:allDetails");
        
		StringWriter sw = new StringWriter();
		try
		{
			soapReq.save(sw);
			soapReq = null;
		}
		catch (Exception ex)
		{
			throw new KonnektorException(ex.getLocalizedMessage(), null, ex);
		}

		try
		{
			Body soapResultBody = getSoapResultBody(konnektorServices.getEndpointLocation(KonnektorServiceCollection.KonnektorServiceName.SIGNATURE), KonnektorMethod.VERIFY_DOCUMENT, sw.toString(), actId);
			sw = null;
			
			if (!soapResultBody.isSetVerifyDocumentResponse())
			{
				throw new KonnektorException("Keine passende Antwort vom Konnektor", null, null);
			}

			VerifyDocumentResponseDocument.VerifyDocumentResponse vres = soapResultBody.getVerifyDocumentResponse();
			soapResultBody = null;
			if (!vres.getStatus().getResult().toString().equals("OK"))
			{
				String eMsg = "Fehlermeldung vom Konnektor: " + getKonnektorErrorMsg(actId, vres.getStatus());
				throw new KonnektorException(eMsg, vres.getStatus().getError(), null);
			}

			VerificationResultType vr = vres.getVerificationResult();
			if (vr == null)
			{
				throw new KonnektorException("Keine Inhaltsdaten vom Konnektor", null, null);
			}
			
			// getHighLevelResult, getTimestampType and getTimestamp are not checked for null. If
			// they are missing, the NullPointerException is wrapped as a KonnektorException.
			String highLevelResult = vr.getHighLevelResult().toString();
			String timestampType = vr.getTimestampType().toString();
			// Assumes that XMLBeans returns a GregorianCalendar. Any other Calendar type would
			// fail the cast with a ClassCastException.
			GregorianCalendar timestamp = (GregorianCalendar)vr.getTimestamp();

			VerificationReportType verificationReport = null;
			VerifyDocumentResponseDocument.VerifyDocumentResponse.OptionalOutputs oo = vres.getOptionalOutputs();
			vres = null;
			// The report is optional. Without OptionalOutputs the result keeps verificationReport
			// == null.
			if ((oo != null) && (oo.getVerificationReport() != null))
			{
				verificationReport = oo.getVerificationReport();
			}

			VerifyResult res = new VerifyResult();
			res.highLevelResult = highLevelResult;
			res.timestampType = timestampType;
			res.timestamp = timestamp;
			res.verificationReport = verificationReport;
			return res;
		} // try
		catch (Exception e)
		{
			throw new KonnektorException(e.getLocalizedMessage(), null, e);
		}
	} // public VerifyResult verifyMessage


	/**
	 * Ermöglicht das Auslesen von Zertifikaten auf einer beliebigen Karte im Konnektorbereich.
	 * @param actId ID für Logging
	 * @param cardHandle Karte, mit der die Signaturzertifikate gelesen werden sollen. Muss zuerst mit der von getSignatureCardHandles ermittelt werden.
	 * @param clientSystemId Identifikator des Clientsystems.
	 * @param mandantId Mandant, dessen Karten gelesen werden sollen. Muss mit Client-Konfiguration übereinstimmen.
	 * @param userId Identifikation für den authentifizierten Benutzer. Default wird keine NutzerId gesetzt, also kein Nutzerzugriff für den HBA durchgeführt.
	 * @param workplaceId Arbeitsplatz, dessen Karten gelesen werden sollen.
	 * @param certReferences Liste mit den Referenzen für das Auslesen der Zertifikate, z.B. "C.AUT" = Authentisierungs-Zertifikat des HBA
	 * @return Liste der ausgelesenen Zertifikate (List<Cert>), die mit den Zertifikatsreferenzen korrespondieren.
	 * @throws KonnektorException 
	 */
	public List<Cert> readCardCertificates(String actId,
								String cardHandle, 
								String clientSystemId,
								String mandantId,
								String userId,
								String workplaceId,
								List<String> certReferences)
		throws KonnektorException
	{
		AblaufLogger.writeAblaufLogDetailed(actId, "readCardCertificates called");
		
		// build SOAP request
		EnvelopeDocument soapReq = EnvelopeDocument.Factory.newInstance();
		soapReq.addNewEnvelope();
		soapReq.getEnvelope().addNewBody();
		ReadCardCertificateDocument.ReadCardCertificate rcc = soapReq.getEnvelope().getBody().addNewReadCardCertificate();

		// Context
		rcc.addNewContext();
		rcc.getContext().setClientSystemId(clientSystemId);
		rcc.getContext().setMandantId(mandantId);
		// Nutzer nur setzen, wenn der HBA zu lesen ist.
		if (userId != null)
		{
			rcc.getContext().setUserId(userId);
		}
		rcc.getContext().setWorkplaceId(workplaceId);

		// Card-Handle
		rcc.setCardHandle(cardHandle);

		// Referenzen
		rcc.addNewCertRefList();
		// The return value is discarded, so this call has no effect.
		rcc.getCertRefList();
		
		// With null or an empty list, an empty CertRefList is sent.
		if ((certReferences != null) && !certReferences.isEmpty())
		{
			for (int i = 0; i < certReferences.size(); i++)
			{
				String s = certReferences.get(i);
				ReadCardCertificateDocument.ReadCardCertificate.CertRefList.CertRef cr = rcc.getCertRefList().addNewCertRef();
				cr.setStringValue(s);
			}
		}
		
		StringWriter sw = new StringWriter();
		try
		{
			soapReq.save(sw);
			soapReq = null;
		}
		catch (Exception ex)
		{
			throw new KonnektorException(ex.getLocalizedMessage(), null, ex);
		}

		try
		{
			Body soapResultBody = getSoapResultBody(konnektorServices.getEndpointLocation(KonnektorServiceCollection.KonnektorServiceName.CERTIFICATE), KonnektorMethod.READ_CARD_CERT, sw.toString(), actId);
			sw = null;
			
			if (!soapResultBody.isSetReadCardCertificateResponse())
			{
				throw new KonnektorException("Keine passende Antwort vom Konnektor", null, null);
			}

			ReadCardCertificateResponseDocument.ReadCardCertificateResponse sres = soapResultBody.getReadCardCertificateResponse();
			soapResultBody = null;
			if (!sres.getStatus().getResult().toString().equals("OK"))
			{
				String eMsg = "Fehlermeldung vom Konnektor: " + getKonnektorErrorMsg(actId, sres.getStatus());
				throw new KonnektorException(eMsg, sres.getStatus().getError(), null);
			}

			X509DataInfoListType xdi = sres.getX509DataInfoList();
			sres = null;
			if (xdi == null)
			{
				throw new KonnektorException("Keine Inhaltsdaten vom Konnektor", null, null);
			}
			
			List<Cert> res = new ArrayList<Cert>();
			for (X509DataInfoListType.X509DataInfo x: xdi.getX509DataInfoArray())
			{
				String cref = x.getCertRef().toString();
				// Entries without certificate data are skipped, so the result list can be shorter
				// than certReferences.
				if ((x.getX509Data() != null) && (x.getX509Data().getX509Certificate() != null) && (x.getX509Data().getX509Certificate().length > 0))
				{
					// Das Base64-Binärobjekt ist bereits durch XMLBeans decodiert worden
					byte[] b = x.getX509Data().getX509Certificate();
					Cert c = new Cert(cref, b);
					res.add(c);
				}
			} // for
			
			return res;
		} // try
		catch (Exception e)
		{
			throw new KonnektorException(e.getLocalizedMessage(), null, e);
		}
	} // public List<Cert> readCardCertificates


	/**
	 * Encrypt the message with the certificates
	 * @param actId ID für Logging
	 * @param clientSystemId Identifikator des Clientsystems.
	 * @param mandantId Mandant, dessen Karten gelesen werden sollen. Muss mit Client-Konfiguration übereinstimmen.
	 * @param workplaceId Arbeitsplatz, dessen Karten gelesen werden sollen.
	 * @param certificates Map: email-Adresse als Key, Liste mit den zugehörigen Zertifikaten (DER-encoded)
	 * @param msg zu verschlüsselnde Nachricht.
	 * @return verschlüsselte Nachricht
	 * @throws KonnektorException 
	 */
	public byte[] encryptMessage(	String actId,
												String clientSystemId, 
												String mandantId,
												String workplaceId,
												Map<String, List<byte[]>> certificates,
												byte [] msg)
		throws KonnektorException
	{
		// Encrypts for all certificates of all recipients. At least one map entry is required.
		AblaufLogger.writeAblaufLogDetailed(actId, "encryptMessage called");
		
		// ist überhaupt mindestens ein Zertifikat vorhanden?
		if ((certificates == null) || (certificates.isEmpty()))
		{
			throw new KonnektorException("keine Empfänger-Zertifikate angegeben", null, null);
		}

		// build SOAP request
		EnvelopeDocument soapReq = EnvelopeDocument.Factory.newInstance();
		soapReq.addNewEnvelope();
		soapReq.getEnvelope().addNewBody();
		EncryptDocumentDocument1.EncryptDocument ed = soapReq.getEnvelope().getBody().addNewEncryptDocument();
		// context
		ed.addNewContext();
		ed.getContext().setClientSystemId(clientSystemId);
		ed.getContext().setMandantId(mandantId);
		ed.getContext().setWorkplaceId(workplaceId);
		
		// Recipient: alle Zertifikate aller Empfänger
		EncryptDocumentDocument1.EncryptDocument.RecipientKeys rk = ed.addNewRecipientKeys();
		
		// Always true here, because an empty map was already rejected above.
		if (!certificates.isEmpty())
		{
			Iterator<List<byte[]>> ib = certificates.values().iterator();
			while (ib.hasNext())
			{
				List<byte[]> lb = ib.next();
				for (byte[] b: lb)
				{
					// All certificates of all addresses end up as recipient keys. A certificate
					// that appears more than once is also added more than once.
					rk.addCertificate(b);
				} // for
			}
		}

		// Document
		de.gematik.ws.conn.connectorCommon.v50.DocumentType dt = ed.addNewDocument();
		dt.addNewBase64Data();
		dt.getBase64Data().setByteArrayValue(msg);

		// Optional 
		EncryptDocumentDocument1.EncryptDocument.OptionalInputs oi = ed.addNewOptionalInputs();
		oi.setEncryptionType("urn:ietf:rfc:5652");
		if (!certificates.isEmpty())
		{
			// UnprotectedProperties (optional)
			PropertiesType pt = oi.addNewUnprotectedProperties();
			PropertyDocument.Property pp = pt.addNewProperty();
			pp.setIdentifier("RecipientEmailsAttribute");
			AnyType at = pp.addNewValue();
			XmlObject attr = XmlObject.Factory.newInstance();
			XmlCursor attrCursor = attr.newCursor();
			attrCursor.toNextToken();
			attrCursor.beginElement(new QName(null, "CMSAttribute"));
			try
			{
				// The same attribute as for signing, but sent as an unprotected property of the
				// encrypted message.
				attrCursor.insertChars(Base64.getEncoder().encodeToString(buildAttributes(certificates)));
			}
			catch (Exception ex)
			{
				throw new KonnektorException(ex.getLocalizedMessage(), null, ex);
			}
			at.set(attr);
		}
		
		StringWriter sw = new StringWriter();
		try
		{
			soapReq.save(sw);
			soapReq = null;
		}
		catch (Exception ex)
		{
			throw new KonnektorException(ex.getLocalizedMessage(), null, ex);
		}

		try
		{
			Body soapResultBody = getSoapResultBody(konnektorServices.getEndpointLocation(KonnektorServiceCollection.KonnektorServiceName.ENCRYPTION), KonnektorMethod.ENCRYPT_DOCUMENT, sw.toString(), actId);
			sw = null;
			
			if (!soapResultBody.isSetEncryptDocumentResponse())
			{
				throw new KonnektorException("Keine passende Antwort vom Konnektor", null, null);
			}

			EncryptDocumentResponseDocument.EncryptDocumentResponse eres = soapResultBody.getEncryptDocumentResponse();
			soapResultBody = null;
			if (!eres.getStatus().getResult().toString().equals("OK"))
			{
				String eMsg = "Fehlermeldung vom Konnektor: " + getKonnektorErrorMsg(actId, eres.getStatus());
				throw new KonnektorException(eMsg, eres.getStatus().getError(), null);
			}
			
			dt = eres.getDocument();
			eres = null;
			if (dt == null)
			{
				throw new KonnektorException("Keine Inhaltsdaten vom Konnektor", null, null);
			}
			if ((dt.getBase64Data() == null) || (dt.getBase64Data().getByteArrayValue() == null) || (dt.getBase64Data().getByteArrayValue().length <= 0))
			{
				throw new KonnektorException("Keine validen Ausgabedaten vom Konnektor erhalten", null, null);
			}
			try
			{
				return dt.getBase64Data().getByteArrayValue();
			}
			catch (Exception exc)
			{
				throw new KonnektorException(exc.getMessage(), null, exc);
			}
		} // try
		catch (Exception e)
		{
			throw new KonnektorException(e.getLocalizedMessage(), null, e);
		}
	} // public byte [] encryptMessage


	/**
	 * Verschlüssle eine Nachricht
	 * 
	 * @param actId Aktions-ID für Logging
	 * @param clientSystemId Identifikator des Clientsystems.
	 * @param mandantId Mandant, dessen Karten gelesen werden sollen. Muss mit Client-Konfiguration übereinstimmen.
	 * @param workplaceId Arbeitsplatz, dessen Karten gelesen werden sollen.
	 * @param userId Identifikation für den authentifizierten Benutzer.
	 * @param cardHandle Handle einer Karte, deren Schlüssel zum Verschlüssseln zu verwenden sind
	 * @param msg zu verschlüsselnde Nachricht.
	 * @return verschlüsselte Nachricht.
	 * @throws KonnektorException 
	 */
	public byte[] encryptMessageWithCardhandle(	String actId,
												String clientSystemId,
												String mandantId,
												String workplaceId,
												String userId,
												String cardHandle,
												byte[] msg)
		throws KonnektorException
	{
		// Encrypts for the certificate on the given card, not for external certificates. userId is
		// set even when it is null.
		AblaufLogger.writeAblaufLogDetailed(actId, "encryptMessage called");
		
		// ist überhaupt ein Kartenhandle vorhanden?
		if (cardHandle == null)
		{
			throw new KonnektorException("kein cardHandle angegeben", null, null);
		}

		// build SOAP request
		EnvelopeDocument soapReq = EnvelopeDocument.Factory.newInstance();
		soapReq.addNewEnvelope();
		soapReq.getEnvelope().addNewBody();
		EncryptDocumentDocument1.EncryptDocument ed = soapReq.getEnvelope().getBody().addNewEncryptDocument();
		// context
		ed.addNewContext();
		ed.getContext().setClientSystemId(clientSystemId);
		ed.getContext().setMandantId(mandantId);
		ed.getContext().setWorkplaceId(workplaceId);
		ed.getContext().setUserId(userId);

		// Recipient: Zertifikat auf der Karte
		EncryptDocumentDocument1.EncryptDocument.RecipientKeys rk = ed.addNewRecipientKeys();

		KeyOnCardType koct = rk.addNewCertificateOnCard();
		koct.setCardHandle(cardHandle);

		// Document
		de.gematik.ws.conn.connectorCommon.v50.DocumentType dt = ed.addNewDocument();
		dt.addNewBase64Data();
		dt.getBase64Data().setByteArrayValue(msg);

		// Optional
		EncryptDocumentDocument1.EncryptDocument.OptionalInputs oi = ed.addNewOptionalInputs();
		oi.setEncryptionType("urn:ietf:rfc:5652");
		
		StringWriter sw = new StringWriter();
		try
		{
			soapReq.save(sw);
			soapReq = null;
		}
		catch (Exception ex)
		{
			throw new KonnektorException(ex.getLocalizedMessage(), null, ex);
		}

		try
		{
			Body soapResultBody = getSoapResultBody(konnektorServices.getEndpointLocation(KonnektorServiceCollection.KonnektorServiceName.ENCRYPTION), KonnektorMethod.ENCRYPT_DOCUMENT, sw.toString(), actId);
			sw = null;

			if (!soapResultBody.isSetEncryptDocumentResponse())
			{
				throw new KonnektorException("Keine passende Antwort vom Konnektor", null, null);
			}

			EncryptDocumentResponseDocument.EncryptDocumentResponse eres = soapResultBody.getEncryptDocumentResponse();
			soapResultBody = null;
			if (!eres.getStatus().getResult().toString().equals("OK"))
			{
				String eMsg = "Fehlermeldung vom Konnektor: " + getKonnektorErrorMsg(actId, eres.getStatus());
				throw new KonnektorException(eMsg, eres.getStatus().getError(), null);
			}

			dt = eres.getDocument();
			if (dt == null)
			{
				throw new KonnektorException("Keine Inhaltsdaten vom Konnektor", null, null);
			}
			if ((dt.getBase64Data() == null) || (dt.getBase64Data().getByteArrayValue() == null) || (dt.getBase64Data().getByteArrayValue().length <= 0))
			{
				throw new KonnektorException("Keine validen Ausgabedaten vom Konnektor erhalten", null, null);
			}
			try
			{
				return dt.getBase64Data().getByteArrayValue();
			}
			catch (Exception exc)
			{
				throw new KonnektorException(exc.getMessage(), null, exc);
			}
		} // try
		catch (Exception e)
		{
			throw new KonnektorException(e.getLocalizedMessage(), null, e);
		}
	} // public byte[] encryptMessageWithCardhandle


	/**
	 * Decrypt the message with the specified card handle
	 * @param actId ID für Logging
	 * @param cardHandle Karte, mit der die Entschlüsselung durchgeführt werden soll. Muss zuerst mit der von getSignatureCardHandles ermittelt werden.
	 * @param clientSystemId Identifikator des Clientsystems.
	 * @param mandantId Mandant, dessen Karten gelesen werden sollen. Muss mit Client-Konfiguration übereinstimmen.
	 * @param userId Identifikation für den authentifizierten Benutzer. Default wird keine NutzerId gesetzt, also kein Nutzerzugriff für den HBA durchgeführt.
	 * @param workplaceId Arbeitsplatz, dessen Karten gelesen werden sollen.
	 * @param msg zu entschlüsselnde Nachricht.
	 * @return entschlüsselte Nachricht
	 * @throws KonnektorException 
	 */
	public byte[] decryptMessage(String actId, 
						String cardHandle,
						String clientSystemId,
						String mandantId,
						String userId,
						String workplaceId,
						byte [] msg)
		throws KonnektorException
	{
		AblaufLogger.writeAblaufLogDetailed(actId, "decryptMessage called");
		
		// build SOAP request
		EnvelopeDocument soapReq = EnvelopeDocument.Factory.newInstance();
		soapReq.addNewEnvelope();
		soapReq.getEnvelope().addNewBody();
		DecryptDocumentDocument1.DecryptDocument dd = soapReq.getEnvelope().getBody().addNewDecryptDocument();
		
		dd.addNewContext();
		dd.getContext().setClientSystemId(clientSystemId);
		dd.getContext().setMandantId(mandantId);
		if (userId != null)
		{
			dd.getContext().setUserId(userId);
		}
		dd.getContext().setWorkplaceId(workplaceId);
		
		dd.addNewPrivateKeyOnCard();
		dd.getPrivateKeyOnCard().setCardHandle(cardHandle);
		
		de.gematik.ws.conn.connectorCommon.v50.DocumentType dt = dd.addNewDocument();
		dt.addNewBase64Data();
		dt.getBase64Data().setByteArrayValue(msg);
		// Drops only the local reference. The caller's array and the copy in the request stay
		// unchanged.
		msg = null;
		
		StringWriter sw = new StringWriter();
		try
		{
			soapReq.save(sw);
			soapReq = null;
		}
		catch (Exception ex)
		{
			throw new KonnektorException(ex.getLocalizedMessage(), null, ex);
		}

		try
		{
			Body soapResultBody = getSoapResultBody(konnektorServices.getEndpointLocation(KonnektorServiceCollection.KonnektorServiceName.ENCRYPTION), KonnektorMethod.DECRYPT_DOCUMENT, sw.toString(), actId);
			sw = null;
			
			if (!soapResultBody.isSetDecryptDocumentResponse())
			{
				throw new KonnektorException("Keine passende Antwort vom Konnektor", null, null);
			}

			DecryptDocumentResponseDocument.DecryptDocumentResponse dres = soapResultBody.getDecryptDocumentResponse();
			soapResultBody = null;
			if (!dres.getStatus().getResult().toString().equals("OK"))
			{
				String eMsg = "Fehlermeldung vom Konnektor: " + getKonnektorErrorMsg(actId, dres.getStatus());
				throw new KonnektorException(eMsg, dres.getStatus().getError(), null);
			}
			
			dt = dres.getDocument();
			dres = null;
			if (dt == null)
			{
				throw new KonnektorException("Keine Inhaltsdaten vom Konnektor", null, null);
			}
			if ((dt.getBase64Data() == null) || (dt.getBase64Data().getByteArrayValue() == null) || (dt.getBase64Data().getByteArrayValue().length <= 0))
			{
				throw new KonnektorException("Keine validen Ausgabedaten vom Konnektor erhalten", null, null);
			}
			try
			{
				return dt.getBase64Data().getByteArrayValue();
			}
			catch (Exception exc)
			{
				throw new KonnektorException(exc.getMessage(), null, exc);
			}
		} // try
		catch (Exception e)
		{
			throw new KonnektorException(e.getLocalizedMessage(), null, e);
		}
	} // public byte[] decryptMessage


	/**
	 * Verify a certificate
	 * @param actId ID für Logging
	 * @param clientSystemId Identifikator des Clientsystems.
	 * @param mandantId Mandant, dessen Karten gelesen werden sollen. Muss mit Client-Konfiguration übereinstimmen.
	 * @param userId Identifikation für den authentifizierten Benutzer. Default wird keine NutzerId gesetzt, also kein Nutzerzugriff für den HBA durchgeführt.
	 * @param workplaceId Arbeitsplatz, dessen Karten gelesen werden sollen.
	 * @param certificate zu verifizierendes Zertifikat.
	 * @return wahr gdw. der Konnektor das Zertifikat als VALID meldet
	 * @throws KonnektorException 
	 */
	public boolean verifyCertificate(String actId, 
				String clientSystemId,
				String mandantId,
				String userId,
				String workplaceId,
				X509Certificate certificate)
		throws KonnektorException
	{
		AblaufLogger.writeAblaufLogDetailed(actId, "verifyCertificate called");
		// build SOAP request
		EnvelopeDocument soapReq = EnvelopeDocument.Factory.newInstance();
		soapReq.addNewEnvelope();
		soapReq.getEnvelope().addNewBody();
		VerifyCertificateDocument.VerifyCertificate vc = soapReq.getEnvelope().getBody().addNewVerifyCertificate();
		
		vc.addNewContext();
		vc.getContext().setClientSystemId(clientSystemId);
		vc.getContext().setMandantId(mandantId);
		if (userId != null)
		{
			vc.getContext().setUserId(userId);
		}
		vc.getContext().setWorkplaceId(workplaceId);
		
		StringWriter sw = new StringWriter();
		try
		{
			vc.setX509Certificate(certificate.getEncoded());
			soapReq.save(sw);
			soapReq = null;
		}
		catch (Exception ex)
		{
			throw new KonnektorException(ex.getLocalizedMessage(), null, ex);
		}

		try
		{
			Body soapResultBody = getSoapResultBody(konnektorServices.getEndpointLocation(KonnektorServiceCollection.KonnektorServiceName.CERTIFICATE), KonnektorMethod.VERIFY_CERT, sw.toString(), actId);
			sw = null;
			
			if (!soapResultBody.isSetVerifyCertificateResponse())
			{
				throw new KonnektorException("Keine passende Antwort vom Konnektor", null, null);
			}

			VerifyCertificateResponseDocument.VerifyCertificateResponse vres = soapResultBody.getVerifyCertificateResponse();
			if (!vres.getStatus().getResult().toString().equals("OK"))
			{
				String eMsg = "Fehlermeldung vom Konnektor: " + getKonnektorErrorMsg(actId, vres.getStatus());
				throw new KonnektorException(eMsg, vres.getStatus().getError(), null);
			}
			
			// Versuche, das Status-Ergebnis der Prüfung zu finden
			if ((vres.getVerificationStatus() == null) || (!vres.getVerificationStatus().getVerificationResult().toString().equals("VALID")))
			{
				// nicht "valid" -> nicht valide!
				return false;
			}

			return true;
		} // try
		catch (Exception e)
		{
			throw new KonnektorException(e.getLocalizedMessage(), null, e);
		}
	} // public boolean verifyCertificate


	/**
	 * Umfasst die Abfrage eines PIN-Status für HBA bzw. SMC-B.
	 * @param pinType PIN.SMC, PIN.CH
	 * @return PIN-Status als String
	 * @throws KonnektorException 
	 */
	public String getPINStatus(String actId,
												String cardHandle, 
												String clientSystemId, 
												String mandantId, 
												String userId, 
												String workplaceId,
												String pinType)
		throws KonnektorException
	{
		AblaufLogger.writeAblaufLogDetailed(actId, "getPinStatus called");
		
		// build SOAP request
		EnvelopeDocument soapReq = EnvelopeDocument.Factory.newInstance();
		soapReq.addNewEnvelope();
		soapReq.getEnvelope().addNewBody();
		GetPinStatusDocument.GetPinStatus gps = soapReq.getEnvelope().getBody().addNewGetPinStatus();
		
		gps.addNewContext();
		gps.getContext().setClientSystemId(clientSystemId);
		gps.getContext().setMandantId(mandantId);
		if (userId != null)
		{
			gps.getContext().setUserId(userId);
		}
		gps.getContext().setWorkplaceId(workplaceId);

		gps.setCardHandle(cardHandle);
		// The PIN type, for example PIN.SMC or PIN.CH, is passed through unchecked.
		gps.setPinTyp(pinType);
		
		StringWriter sw = new StringWriter();
		try
		{
			soapReq.save(sw);
			soapReq = null;
		}
		catch (Exception ex)
		{
			throw new KonnektorException(ex.getLocalizedMessage(), null, ex);
		}

		try
		{
			Body soapResultBody = getSoapResultBody(konnektorServices.getEndpointLocation(KonnektorServiceCollection.KonnektorServiceName.CARD), KonnektorMethod.GET_PIN_STATUS, sw.toString(), actId);
			sw = null;
			
			if (!soapResultBody.isSetGetPinStatusResponse())
			{
				throw new KonnektorException("Keine passende Antwort vom Konnektor", null, null);
			}

			GetPinStatusResponseDocument.GetPinStatusResponse sres = soapResultBody.getGetPinStatusResponse();
			if (!sres.getStatus().getResult().toString().equals("OK"))
			{
				String eMsg = "Fehlermeldung vom Konnektor: " + getKonnektorErrorMsg(actId, sres.getStatus());
				throw new KonnektorException(eMsg, sres.getStatus().getError(), null);
			}
			
			// Returns the PIN status as the string value of the enum, without checking it. A
			// missing PinStatus leads to a wrapped NullPointerException.
			String res = sres.getPinStatus().toString();
			KonnektorProtocolLogger.writeInfo(actId, "PinStatus: '" + res + "'");
			return res;
		} // try
		catch (Exception e)
		{
			throw new KonnektorException(e.getLocalizedMessage(), null, e);
		}
	} // public String getPINStatus


	/**
	 * Umfasst das Prüfen und Authentisieren eines HBA bzw. SMC-B mittels Nutzerpin.
	 * @param cardHandle Die Prüfung bzw. Authentisierung beruht auf den dort gespeicherten Identifikationsdaten
	 * @param mandantId für den Zugriff auf die Schlüssel einer SMC-B bzw. Vorgabe einer PIN für den Zugriff auf den HBA 
	 * @param userId für den Nutzerzugriff
	 * @param pinType PIN.SMC, PIN.CH
	 * @return PIN-Ergebnis als String
	 * @throws KonnektorException 
	 */
	public String verifyPIN(String actId, 
							String cardHandle,
							String clientSystemId,
							String mandantId,
							String userId,
							String workplaceId,
							String pinType)
		throws KonnektorException
	{
		AblaufLogger.writeAblaufLogDetailed(actId, "verifyPin called");
		// build SOAP request
		EnvelopeDocument soapReq = EnvelopeDocument.Factory.newInstance();
		soapReq.addNewEnvelope();
		soapReq.getEnvelope().addNewBody();
		VerifyPinDocument.VerifyPin vp = soapReq.getEnvelope().getBody().addNewVerifyPin();
		
		vp.addNewContext();
		vp.getContext().setClientSystemId(clientSystemId);
		vp.getContext().setMandantId(mandantId);
		if (userId != null)
		{
			vp.getContext().setUserId(userId);
		}
		vp.getContext().setWorkplaceId(workplaceId);
		
		vp.setCardHandle(cardHandle);
		vp.setPinTyp(pinType);
		
		StringWriter sw = new StringWriter();
		try
		{
			soapReq.save(sw);
			soapReq = null;
		}
		catch (Exception ex)
		{
			throw new KonnektorException(ex.getLocalizedMessage(), null, ex);
		}

		try
		{
			Body soapResultBody = getSoapResultBody(konnektorServices.getEndpointLocation(KonnektorServiceCollection.KonnektorServiceName.CARD), KonnektorMethod.VERIFY_PIN, sw.toString(), actId);
			sw = null;
			
			if (!soapResultBody.isSetVerifyPinResponse())
			{
				throw new KonnektorException("Keine passende Antwort vom Konnektor", null, null);
			}

			PinResponseType vres = soapResultBody.getVerifyPinResponse();
			soapResultBody = null;
			if (!vres.getStatus().getResult().toString().equals("OK"))
			{
				String eMsg = "Fehlermeldung vom Konnektor: " + getKonnektorErrorMsg(actId, vres.getStatus());
				throw new KonnektorException(eMsg, vres.getStatus().getError(), null);
			}
			
			// Returns the PIN result as the string value of the enum. Interpreting it is up to the
			// caller.
			String res = vres.getPinResult().toString();
			return res;
		} // try
		catch (Exception e)
		{
			throw new KonnektorException(e.getLocalizedMessage(), null, e);
		}
	} // public String verifyPin


	/**
	 * Central transport step for every Konnektor call. It posts the request, reads the whole
	 * response into memory, parses it as a SOAP envelope and returns the body. A SOAP fault, an
	 * empty response, an HTTP error or a parse error all leave as a KonnektorException. The HTTP
	 * status code is not checked, so a fault sent with status 500 is still evaluated as SOAP.
	 */
	private Body getSoapResultBody(String endpoint, KonnektorMethod method, String soapRequest, String actId)
		throws KonnektorException
	{
		// create infrastructure to talk with konnektor
		HttpPost httpPost = createHttpPost(endpoint, method.getSoapAction(), soapRequest);
		KonnektorProtocolLogger.writeInfo(actId, "calling " + method.getName());

		Date start = new Date();
		long startms = System.currentTimeMillis();

		// try-with-resources closes the response and returns the connection to the pool, even when
		// parsing or a fault check throws.
		try (CloseableHttpResponse response = httpclient.execute(httpPost))
		{
			httpPost = null;
			HttpEntity entity = response.getEntity();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The entity is copied in full before parsing, so the performance log below measures
			// only the network time and excludes the XML parse.
			entity.writeTo(bos);
			// Closes the content stream explicitly, so the pooled connection is released right
			// after the entity has been read.
			entity.getContent().close();
			entity = null;

			Date end = new Date();
			long endms = System.currentTimeMillis();

			// Duration in milliseconds taken from System.currentTimeMillis. For example, start at
			// 1000 and end at 1250 logs 250.
			PerformanceLogger.writePerformanceLog(actId, method.getName(), start, end, (endms - startms));

			// A response of 0 bytes cannot be parsed as an envelope, so it is rejected early with
			// a clear message.
			if (bos.size() == 0)
			{
				throw new KonnektorException("Keine Antwort vom Konnektor", null, null);
			}

			byte[] konnektorResponse = bos.toByteArray();
			bos = null;
			KonnektorProtocolLogger.writeInfo(actId, "got response from Konnektor for " + method.getName());
			if (KonnektorProtocolLogger.isTraceEnabled())
			{
				// new String uses the platform default charset. This affects only the trace
				// output, because parsing works on the raw bytes.
				KonnektorProtocolLogger.writeTrace("" + Thread.currentThread().getId(), "SOAP RESPONSE:\n" + new String(konnektorResponse));
			}

			// parse the SOAP result
			EnvelopeDocument soapRes = EnvelopeDocument.Factory.parse(new ByteArrayInputStream(konnektorResponse));
			konnektorResponse = null;

			Body soapResultBody = soapRes.getEnvelope().getBody();
			soapRes = null;

			// check for SOAPFault
			if (soapResultBody.isSetFault())
			{
				FaultDocument.Fault fm = soapResultBody.getFault();
				KonnektorProtocolLogger.writeError(actId, "SOAP response is a SOAPFault: " + fm.getFaultstring());
				KonnektorProtocolLogger.writeDebug(actId, "SOAPFault Detail: " + fm.getDetail());
				// fm.getDetail() may be null. The resulting NullPointerException is caught by the
				// outer catch block and wrapped with its own message instead of the fault string.
				throw new KonnektorException(fm.getFaultstring(), fm.getDetail().getError(), null);
			}

			return soapResultBody;
		} // try
		catch (Exception ex)
		{
			// Also wraps the KonnektorExceptions thrown above, so callers get a KonnektorException
			// whose cause is the original one.
			throw new KonnektorException(ex.getLocalizedMessage(), null, ex);
		}
	} // private Body getSoapResultBody


	/**
	 * Builds the POST with the shared RequestConfig, which holds timeouts and similar settings,
	 * and sends the body as text/xml in UTF-8.
	 */
	private HttpPost createHttpPost(String endpoint, String soapAction, String soapRequest)
	{
		if (KonnektorProtocolLogger.isTraceEnabled())
		{
			KonnektorProtocolLogger.writeTrace("" + Thread.currentThread().getId(), "SOAP REQUEST:\n" + soapRequest);
		}
		HttpPost httpPost = new HttpPost(endpoint);
		httpPost.setConfig(reqCfg);

		StringEntity se = new StringEntity(soapRequest, ContentType.create("text/xml", "utf-8"));
		soapRequest = null;

		httpPost.setEntity(se);
		// getPort() returns -1 when the endpoint URL has no explicit port. In that case the header
		// carries only the host name.
		httpPost.addHeader("Host", httpPost.getURI().getHost() + (httpPost.getURI().getPort() == -1 ? "" : ":" + httpPost.getURI().getPort()));
		// The SOAPAction header selects the operation on the Konnektor and comes from the
		// KonnektorMethod.
		httpPost.addHeader("SOAPAction", soapAction);
		
		return httpPost;
	} // private HttpPost createHttpPost


	/**
	 * Builds one DER-encoded CMS Attribute with the OID given below and a SET of SEQUENCE {
	 * IA5String email, RecipientIdentifier }, one entry per certificate. An email with two
	 * certificates therefore yields two entries with the same address. Every byte[] must parse as
	 * a DER certificate, otherwise Certificate.getInstance throws and signing or encryption is
	 * aborted. A null list for a key throws a NullPointerException in the for loop.
	 */
	private static byte [] buildAttributes(Map<String, List<byte []>> recipients)
		throws IOException
	{
	    // Building the CMSAttributes as SEQUENCE OF ATTRIBUTE
        ASN1ObjectIdentifier attrOID = new ASN1ObjectIdentifier("1.2.276.0.76.4.173");
        
        Iterator<String> is = recipients.keySet().iterator();
        
        ASN1EncodableVector v = new ASN1EncodableVector();
        while (is.hasNext())
        {
        	String k = is.next();
        	List<byte []> lb = recipients.get(k);
        	for (byte[] b: lb)
        	{
        		// Building the SEQUENCE { EmailAddress, RecipientIdentifier }
            	ASN1EncodableVector vh = new ASN1EncodableVector();
            	// DERIA5String only accepts IA5 (7-bit ASCII) characters. An address containing,
            	// for example, umlauts makes the constructor throw, and the caller turns this into
            	// a KonnektorException.
            	DERIA5String email = new DERIA5String(k);
            	vh.add(email);
                
            	// RecipientIdentifier ::= [0] IMPLICIT IssuerAndSerialNumber
                // IssuerAndSerialNumber ::= SEQUENCE {
                //   issuer Name,
                //   serialNumber CertificateSerialNumber }
            	Certificate c = Certificate.getInstance(b);
            	// The recipient is identified only by issuer and serial number, not by subject key
            	// identifier. This matches the [0] IMPLICIT form described above.
            	IssuerAndSerialNumber isn = new IssuerAndSerialNumber(c);
            	RecipientIdentifier ri = new RecipientIdentifier(isn);
            	vh.add(ri);
        	
                DERSequence seq = new DERSequence(vh);
                v.add(seq);
        	}
        }
        
        // DERSet sorts its elements by their DER encoding, so the order of the map and of the
        // lists does not carry into the output. Two identical entries, for example the same
        // address with the same certificate listed twice, both remain in the vector.
        ASN1Set attrValues = new DERSet(v);
        
        Attribute attr = new Attribute(attrOID, attrValues);
        
        return attr.getEncoded();
	} // private static byte [] buildAttributes


	/**
	 * Builds a readable error text from the first trace entry of the Konnektor status. If the
	 * error, the trace or the detail is missing, the exception is only logged and the placeholder
	 * text is returned, so this method never throws.
	 */
	private String getKonnektorErrorMsg(String actId, StatusDocument.Status s)
	{
		String errMsg = "<could not be extracted by CM>";
		try
		{
			// Only trace index 0 is evaluated. An empty trace array throws here and leads to the
			// placeholder text.
			ErrorDocument.Error.Trace t = s.getError().getTraceArray(0);
			errMsg = t.getErrorText() + " - " + t.getDetail().getStringValue();
		}
		catch (Exception e)
		{
			KonnektorProtocolLogger.writeError(actId,e.getLocalizedMessage());
		}
		return errMsg;
	} // private String getKonnektorErrorMsg
} // public class KonnektorCommunicator
