/*
 * Turns outgoing mail into signed-then-encrypted S/MIME messages, and turns incoming messages of
 * that kind back into readable mail, with the card-bound cryptography done by the Konnektor.
 * signAndEncrypt keeps only the recipients that have certificates and adds the sender's
 * certificate. It then puts the complete message behind a "Content-Type: message/rfc822"
 * pre-header, signs it with a usable signature card, encrypts the signed part and builds an outer
 * message with a fixed subject and the copied address headers. decryptVerify checks the outer
 * message with checkIncomingMail and finds a decryption card, first through the ICCSN Cache and
 * otherwise by reading each card's C.ENC certificates. It then decrypts, strips the pre-header,
 * has the Konnektor verify the signature and rebuilds the body with a footer and a PDF report. The
 * static builders create error and notification mails, and an instance only holds the context IDs
 * and Konnektor passed to the constructor.
 */
package com.ibm.de.komle.cm.mime;

import com.ibm.de.komle.cm.conf.Konfiguration;
import com.ibm.de.komle.cm.konnektor.Konnektor;
import com.ibm.de.komle.cm.konnektor.KonnektorException;
import com.ibm.de.komle.cm.konnektor.data.Card;
import com.ibm.de.komle.cm.konnektor.data.Cert;
import com.ibm.de.komle.cm.konnektor.data.VerifyResult;
import com.ibm.de.komle.cm.ldap.LDAP;
import com.ibm.de.komle.cm.logger.AblaufLogger;
import com.ibm.de.komle.cm.logger.FehlerLogger;
import com.ibm.de.komle.cm.pdf.SignatureReportGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.IntStream;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.AuthEnvelopedData;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import x0ProfilesVerificationreportSchema.oasisNamesTcDssX1.DetailedSignatureReportType;
import x0ProfilesVerificationreportSchema.oasisNamesTcDssX1.IndividualReportType;
import x0ProfilesVerificationreportSchema.oasisNamesTcDssX1.VerificationReportType;

/**
 * Apart from the constructor's values, instances keep no state between calls; card choices for
 * decryption are remembered only through the static Cache calls.
 */
public class MimeHandler {
  
  private String mandantId = null;
  private String clientsystemId = null;
  private String workplaceId = null;
  private String userId = null;
  private Konnektor conn = null;
  /**
   * Time to live handed to Cache.get when ICCSNs are looked up for decryption; it is copied once
   * at construction, so later configuration changes don't reach an existing handler.
   */
  private int duration = 0;

  /**
   * Only stores its arguments; the throws clause covers whatever
   * Konfiguration.getTimeToLiveICCSNCache may throw.
   */
  public MimeHandler(String mid, String cid, String wid, String uid, Konnektor konnektor) throws Exception {
    mandantId = mid;
    clientsystemId = cid;
    workplaceId = wid;
    userId = uid;
    conn = konnektor;
    duration = Konfiguration.getTimeToLiveICCSNCache();
  }

  
  /**
   * Returns one of three things: the complete outer encrypted message as bytes; the forwarded CMS
   * message unchanged, when one passes checkIncomingMail; or null, when no recipient, sender
   * included, has a certificate. The recipients map (address to certificate bytes) is changed in
   * place, because the sender's certificate may be added to it. The same map then decides which
   * addresses appear in the outer headers, as well as whom the Konnektor signs and encrypts for.
   */
  public byte[] signAndEncrypt(String actId, Map<String, List<byte[]>> recipients, KimMimeMessage smtpMsg, StringWriter sw) throws MessagingException, KonnektorException, IOException {
    
    String completeHeader = smtpMsg.getHeaderString();
    ByteBuffer body = smtpMsg.getBody();
    MimeMessage headerMimeMsg = smtpMsg.getHeaderMimeMessage();
    
    // The caller gets the original subject through sw, because the outer message replaces it with
    // the fixed text "KOM-LE-Nachricht".
    sw.write(headerMimeMsg.getSubject());
    
    // get original date header
    String dateFormat = "EEE, d MMM yyyy HH:mm:ss Z";
    // Fixed English locale, so day and month names match the RFC 5322 date syntax whatever the
    // default locale is. Example output: "Mon, 3 Feb 2020 14:05:09 +0100". A mail without Date
    // header gives null, and the outer message then has none either.
    String formattedSentDate = headerMimeMsg.getSentDate() == null ? null
        : new SimpleDateFormat(dateFormat, Locale.ENGLISH).format(headerMimeMsg.getSentDate());
    
    // get original message id
    String originalMessageId = headerMimeMsg.getMessageID();

    // get from, reply-to and sender headers
    Address[] mailFrom = headerMimeMsg.getFrom();
    // Sender and From are read here, before the header message is changed below, and are copied to
    // the outer message later.
    Address mailSender = headerMimeMsg.getSender();
    // Presence is checked on the raw header because JavaMail's getReplyTo falls back to From when
    // Reply-To is absent; the outer message must only get Reply-To when the original had one.
    boolean setReplyToHeader = headerMimeMsg.getHeader("Reply-To")==null?false:true;
    Address[] replyTo = headerMimeMsg.getReplyTo();
    
    // get the Dienstkennung
    String xKimDienstkennungArray[] = headerMimeMsg.getHeader("X-KIM-Dienstkennung");
    // Default value used when the mail carries no X-KIM-Dienstkennung header; when there are
    // several values, only the first is kept.
    String xKimDienstkennung = "KIM-Mail;Default;V1.0";
    boolean defaultDienstkennungNeedsToBeSet = true;
    if (xKimDienstkennungArray != null && xKimDienstkennungArray.length > 0) {
      xKimDienstkennung = xKimDienstkennungArray[0];
      defaultDienstkennungNeedsToBeSet = false;
    }

    // filter the intended recipients and perform some cleanup
    Address[] validRecipientsTo = getValidRecipients(headerMimeMsg.getRecipients(RecipientType.TO), recipients.keySet());
    headerMimeMsg.setRecipients(RecipientType.TO, validRecipientsTo);
    Address[] validRecipientsCc = getValidRecipients(headerMimeMsg.getRecipients(RecipientType.CC), recipients.keySet());
    headerMimeMsg.setRecipients(RecipientType.CC, validRecipientsCc);
    Address[] validRecipientsBcc = getValidRecipients(headerMimeMsg.getRecipients(RecipientType.BCC), recipients.keySet());
    headerMimeMsg.setRecipients(RecipientType.BCC, validRecipientsBcc);

    // add sender to recipients
    addSenderToRecipientsList(actId, recipients, headerMimeMsg);

    // check if at least one recipients certificate is available
    if (recipients.isEmpty()) {
      // No certificate was found for anyone, including the sender, so nothing is signed or
      // encrypted and the caller receives null.
      return null;
    }    
    
    // retrieve the complete mime message
    MimeMessage completeMimeMsg = smtpMsg.getCompleteMimeMessage();
    
    // add X-KIM Dienstkennung if we are using the default one
    if (defaultDienstkennungNeedsToBeSet) {
      // The default is written into the inner message too, so that the inner and outer
      // X-KIM-Dienstkennung headers are equal; checkHeader compares them on receipt.
      completeMimeMsg.addHeader("X-KIM-Dienstkennung", xKimDienstkennung);
    }
    
    // check if there is a forwarded mail with
    // identical header and CMS data
    if (completeMimeMsg.isMimeType("multipart/mixed")) {
      // Only a multipart/mixed top level is searched for forwarded messages; the first
      // message/rfc822 part that passes checkIncomingMail wins.
      MimeMultipart mp = (MimeMultipart) completeMimeMsg.getContent();
      for (int i = 0; i < mp.getCount(); i++) {
        BodyPart bp = mp.getBodyPart(i);
        if (bp.isMimeType("message/rfc822")) {
          try {
            // The part is parsed without a session; only its own headers and CMS body are examined
            // here.
            MimeMessage msgInBody = new MimeMessage(null, bp.getInputStream());
            // Only a CMS message can be a KOM-LE mail; any other forwarded mail is signed and
            // encrypted with the rest.
            if (!msgInBody.isMimeType("application/pkcs7-mime")) {
              continue;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            
             // copy the raw content of the forwarded message
             // into a ByteArrayOutputStream
             try (InputStream is = msgInBody.getInputStream()) {
               // Copies the content byte by byte. getInputStream returns the content after
               // transfer decoding, so a base64 body arrives here as raw DER.
               int c = 0;
               while ((c = is.read()) != -1) {
                 bos.write(c);
               }
             }
             // we expect it to be a signedData and/or envelopedData so
             // read the content as such.
             ContentInfo cip = ContentInfo.getInstance(bos.toByteArray());
             
             // re-cycle memory
             bos.reset();
             
             // check whether the forwarded mail is a valid KOM-LE mail
             if (checkIncomingMail(actId, msgInBody, cip)) {
               // the forwarded message has the correct format,
               // so it is returned unchanged.
               bos = new ByteArrayOutputStream();
               // The forwarded message is serialized as it stands and becomes the whole result;
               // the surrounding mail, its text and its changed recipient headers are not signed
               // or sent.
               msgInBody.writeTo(bos);
               return bos.toByteArray();
             }
          } catch (Exception exc) {
            // Any failure inside a forwarded CMS message aborts signAndEncrypt; later parts are not
            // examined.
            throw new KonnektorException(exc.getMessage(), null, exc);
          }
        }
      }
    }
    
    // add pre-header to the mime body part
    byte[] preHeader = "Content-Type: message/rfc822\r\n\r\n".getBytes("UTF-8");
    // The pre-header is counted in bytes, which ASCII text makes equal to its character count;
    // decryptVerify strips the same number of bytes again.
    int preHeaderLength = preHeader.length;
    
    // The initial capacity is only an estimate (pre-header, two bytes per header character, body
    // limit); the buffer still grows if the serialized message is larger.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(preHeaderLength + completeHeader.length() * 2 + body.limit());
    
    FehlerLogger.writeFehlerLogInfo(actId, "adding pre-header " +
        "('Content-Type: message/rfc822' followed by an empty line) to message");
    
    // first write "pre-header" to the stream and then add the message itself
    bos.write(preHeader);
    // The pre-header goes first so the signed content is a message/rfc822 entity wrapping the full
    // original mail, headers included; decryptVerify checks for this prefix and cuts it off.
    completeMimeMsg.writeTo(bos);
    
    // getting rid of unused objects...
    smtpMsg.clear();
    
    // A copy is taken before the buffer is reset and reused for the signed body part below.
    byte[] modifiedMsg = bos.toByteArray();
    
    // access the first valid card handle
    final String signHandle = getSignHandle(actId);
    
    // sign the message
    byte[] signedMsg = conn.signMessage(actId, signHandle, clientsystemId, mandantId, workplaceId, recipients, modifiedMsg);
    modifiedMsg = null;
    // The signed CMS bytes become a binary body part named smime.p7m; this part, with its own
    // headers, is what gets encrypted next.
    MimeBodyPart mimeBodyPartSignedMsg = new MimeBodyPart();
    // create a MIME body part for the signed message
    mimeBodyPartSignedMsg.setContent(signedMsg, "application/pkcs7-mime; smime-type=signed-data; name=smime.p7m");
    mimeBodyPartSignedMsg.setHeader("Content-Type", "application/pkcs7-mime; smime-type=signed-data; name=smime.p7m");
    mimeBodyPartSignedMsg.setHeader("Content-Transfer-Encoding", "binary");
    mimeBodyPartSignedMsg.setDisposition("attachment; filename=smime.p7m");
    
    // Reuses the buffer; the serialized signed part, headers included, becomes the plaintext given
    // to encryptMessage.
    bos.reset();
    mimeBodyPartSignedMsg.writeTo(bos);
    mimeBodyPartSignedMsg = null;
    modifiedMsg = bos.toByteArray();
    bos = null;
    
    // encrypt the message
    byte[] msgenc = conn.encryptMessage(actId, clientsystemId, mandantId, workplaceId, recipients, modifiedMsg);
    modifiedMsg = null;

    // build output SMIME object
    
    // create mail message
    MimeMessage msgout = new MimeMessage(Session.getInstance(new Properties()));
    // The outer content type starts with "application/pkcs7-mime;", which checkIncomingMail
    // requires on the receiving side.
    msgout.setContent(msgenc, "application/pkcs7-mime; smime-type=authenticated-enveloped-data; name=smime.p7m");
    msgenc = null;
    msgout.setDisposition("attachment; filename=smime.p7m");

    // set original date header
    if (formattedSentDate != null) {
      // The preformatted string keeps the original time and zone offset as text, so the outer Date
      // matches the inner one that checkHeader compares.
      msgout.setHeader("Date", formattedSentDate);
    }

    // set from header field
    if (mailFrom != null && mailFrom.length > 0) {
      msgout.addFrom(mailFrom);
    }

    // set sender header field
    if (mailSender != null) {
      msgout.setSender(mailSender);
    }
    
    // set reply-to header field
    if (setReplyToHeader) {
      // The Reply-To value read earlier is copied only when the original carried the header
      // itself.
      msgout.setReplyTo(replyTo);
    }
    
    // set Dienstkennung header field
    msgout.addHeader("X-KIM-Dienstkennung", xKimDienstkennung);

    // copy the recipients headers (if they are part of the initial list
    // of recipients that has a certificate)
    msgout = transferRecipientHeader(recipients, headerMimeMsg, msgout, RecipientType.TO);
    msgout = transferRecipientHeader(recipients, headerMimeMsg, msgout, RecipientType.CC);
    msgout = transferRecipientHeader(recipients, headerMimeMsg, msgout, RecipientType.BCC);
    
    // Marker that checkIncomingMail requires, as exactly one header with the value "1.0".
    msgout.addHeader("X-KOM-LE-Version", "1.0");
    
    // set subject headed field
    msgout.setSubject("KOM-LE-Nachricht");
    
    // save message and prepare to restore message-id header
    msgout.saveChanges();
    
    // set message-id header to the value of the original message
    msgout.setHeader("Message-ID", originalMessageId);

    bos = new ByteArrayOutputStream();
    try {
      // Serialization errors are rethrown as KonnektorException, like the other failures of this
      // method.
      msgout.writeTo(bos);
    } catch (Exception exc) {
      throw new KonnektorException(exc.getMessage(), null, exc);
    }
    return bos.toByteArray();
  }

  /**
   * Adds the certificate of the Sender address or, when there is no Sender, of the first From
   * address; only one address is added. The address is reparsed through InternetAddress so the map
   * key is the bare address without a display name. An address that already has an entry is left
   * alone, and LDAP errors are logged, not thrown.
   */
  private void addSenderToRecipientsList(String actId, Map<String, List<byte[]>> recipients, MimeMessage headerMimeMsg) throws MessagingException, AddressException {
    FehlerLogger.writeFehlerLogDetailed("", "try to add sender to recipients list");
    // add sender to recipient list
    if (headerMimeMsg.getSender() != null) {
      String h = new InternetAddress(headerMimeMsg.getSender().toString()).getAddress();
      checkCertificateIsAvailable(actId, h, recipients);
    } else if (headerMimeMsg.getFrom() != null && headerMimeMsg.getFrom().length > 0) {
      Address[] a = headerMimeMsg.getFrom();
      String h = new InternetAddress(a[0].toString()).getAddress();
      checkCertificateIsAvailable(actId, h, recipients);
    }
    
    FehlerLogger.writeFehlerLogInfo("", "final recipients list contains "+recipients.size()+" addresses (incl. sender)");
    FehlerLogger.writeFehlerLogDetailed("", "final recipients list: "+recipients.keySet());
  }


  /**
   * Returns the handle of the first signature card whose PIN.SMC is VERIFIED, or can be verified
   * to OK. A card reporting BLOCKED, or whose verification ends in any status other than OK, is
   * logged and skipped; verifyPIN is called again for as long as it answers REJECTED. A
   * KonnektorException from any call also only skips that card, while other exceptions propagate.
   * The method throws when the card list is null or empty, or when no card qualifies.
   */
  private String getSignHandle(String actId) throws KonnektorException {
    List<Card> cards = conn.getSignatureCardHandles(actId, clientsystemId, mandantId, workplaceId);
    if (cards != null && !cards.isEmpty()) {
      String signHandle = null;
      if (cards.size() > 0) {
        FehlerLogger.writeFehlerLogInfo("", "found "+cards.size()+" cards, try to get correct handle");
        for (Card c : cards) {
          try {
            signHandle = c.handle;
            FehlerLogger.writeFehlerLogInfo(actId, "try to use card with ICCSN '"+c.iccsn+"'");
            String status = conn.getPINStatus(actId, signHandle, clientsystemId, mandantId, userId, workplaceId, "PIN.SMC");
            if (status.equals("BLOCKED")) {
              throw new KonnektorException("card ('"+c.iccsn+"') is not usable, PinStatus == BLOCKED", null, null);
            } else if (!status.equals("VERIFIED")) {
              boolean more = true;
              while (more) {
                status = conn.verifyPIN(actId, signHandle, clientsystemId, mandantId, userId, workplaceId, "PIN.SMC");
                if (!status.equals("REJECTED")) {
                  more = false;
                }
              }
              if (!status.equals("OK")) {
                throw new KonnektorException("card ('"+c.iccsn+"') is not usable, PinStatus != OK", null, null);
              } else {
                FehlerLogger.writeFehlerLogInfo(actId, "card ('"+c.iccsn+"') has PinStatus 'OK'");
              }
            } else {
              FehlerLogger.writeFehlerLogInfo(actId, "card ('"+c.iccsn+"') has PinStatus 'VERIFIED'");
            }
            // Leaving the loop here keeps signHandle set to this card's handle.
            break;
          } catch (KonnektorException e) {
            FehlerLogger.writeFehlerLog(actId, "card ('"+c.iccsn+"') is not usable: "+e.getMessage());
            // Reset so that, if the last card fails, signHandle ends as null and the exception
            // below is thrown.
            signHandle = null;
            continue;
          }
        }
        if (signHandle == null) {
          throw new KonnektorException("couldn't find any usable card handle!", null, null);
        }
      } else {
        throw new KonnektorException("no usable card provided", null, null);
      }
      return signHandle;
    } else {
      throw new KonnektorException("no cards provided", null, null);
    }
  }

  /**
   * Returns the same msgout it was given, with matching addresses appended. Every address must be
   * an InternetAddress because of the cast, and the map keys are compared as exact strings, as in
   * getValidRecipients.
   */
  private MimeMessage transferRecipientHeader(Map<String, List<byte[]>> recipients, MimeMessage msgin, MimeMessage msgout, RecipientType recipientType)
      throws MessagingException {
    if (msgin.getRecipients(recipientType) != null && msgin.getRecipients(recipientType).length > 0) {
      for (Address a : msgin.getRecipients(recipientType)) {
        if (recipients.containsKey(((InternetAddress) a).getAddress())) {
          msgout.addRecipient(recipientType, a);
        }
      }
    }
    return msgout;
  }

  private Address[] getValidRecipients(Address[] originalRecipients, Set<String> recipientsWithCertificates) {
    if (originalRecipients != null && originalRecipients.length > 0 && recipientsWithCertificates != null
        && recipientsWithCertificates.size() > 0) {
      List<Address> validRecipientsList = new ArrayList<Address>();
      for (Address addr : originalRecipients) {
        InternetAddress ia = (InternetAddress) addr;
        if (recipientsWithCertificates.contains(ia.getAddress())) {
          validRecipientsList.add(addr);
        }
      }
      Address[] validRecipients = new Address[validRecipientsList.size()];
      for (int i = 0; i < validRecipientsList.size(); i++) {
        validRecipients[i] = validRecipientsList.get(i);
      }
      return validRecipients;
    } else {
      return new Address[0];
    }
  }

  /**
   * Cards whose ICCSN the Cache returned are preferred. Only when none of them is among allCards
   * does the method fall back to selectHandle, which reads certificates from every card. Example:
   * the Cache gives [123] and the cards have 123 and 456, so only card 123 is used; the Cache
   * gives [789], so selectHandle decides.
   */
  private List<Card> getDecryptionCards(String actId, List<Card> allCards, List<String> iccsns, ContentInfo cip, String userMailAddress) throws KonnektorException, MessagingException, CMSException, IOException {
    AblaufLogger.writeAblaufLogDetailed(actId, "getDecryptionCards called");
    List<Card> res = new ArrayList<Card>();
    
    if (!iccsns.isEmpty()) {
      for (Card c : allCards) {
        if (iccsns.contains(c.iccsn)) {
          res.add(c);
        }
      }
    }
    if (res.isEmpty()) {
      res = selectHandle(actId, cip, allCards, userMailAddress);
    }
    FehlerLogger.writeFehlerLogDetailed(actId, "found "+res.size()+" decryption card(s)");
    return res;
  }

  /**
   * Returns the rebuilt readable message as bytes; a mail that is not a KIM message is returned
   * complete and unchanged. A failed checkIncomingMail throws KonnektorException with the message
   * "wrongFormat", the same text getErroMailBodyContent accepts as a reason. Card, decryption and
   * verification errors propagate to the caller.
   */
  public byte[] decryptVerify(String actId, final KimMimeMessage parsedMail, String userMailAddress) throws Exception {
    // write the complete mime message to stream
    if (!parsedMail.isKimMessage()) {
      FehlerLogger.writeFehlerLogInfo(actId, "mail is not a KimMessage!");
      return parsedMail.getCompleteMimeMessageAsByteArray();
    }
    
    MimeMessage headerMimeMsg = parsedMail.getHeaderMimeMessage();
    byte[] bodyBytes = parsedMail.getBodyBytes();
    
    // The body must be a DER-encoded CMS ContentInfo; anything else fails here, before any header
    // check.
    ContentInfo cip = ContentInfo.getInstance(bodyBytes);
    
    // check if this is a KOM-LE Mime message
    
    FehlerLogger.writeFehlerLogInfo(actId, "mail completely parsed, checking header info");
    
    if (!checkIncomingMail(actId, headerMimeMsg, cip)) {
      throw new KonnektorException("wrongFormat", null, null);
    }

    // get handle
    String decryptionCardHandle = getCardHandle(actId, cip, userMailAddress);
    if (null != decryptionCardHandle) {
      FehlerLogger.writeFehlerLogDetailed(actId, "got decryptionHandle: "+decryptionCardHandle);
    } else {
      FehlerLogger.writeFehlerLog(actId, "no decryptionHandle found!");
    }
    
    // Other content types are only logged; processing continues with the branches below.
    if (!"1.2.840.113549.1.9.16.1.23".equals(cip.getContentType().getId())) {
      FehlerLogger.writeFehlerLog(actId, "Unknown content type: "+cip.getContentType().getId());
    }
    ASN1Set unauthAttr = null;
    // Plain EnvelopedData (1.2.840.113549.1.7.3) is parsed as such only while
    // Konfiguration.isKonnektorKonform is false. Otherwise, and for every other content type, the
    // content is read as AuthEnvelopedData. The unprotected attributes taken here are compared
    // with the signer attributes in createMailFooter.
    if ("1.2.840.113549.1.7.3".equals(cip.getContentType().getId()) && !Konfiguration.isKonnektorKonform()) {
      FehlerLogger.writeFehlerLog("...", "EnvelopedData found, but old connector style enabled");
      EnvelopedData ep = EnvelopedData.getInstance(cip.getContent());
      unauthAttr = ep.getUnprotectedAttrs();
    } else {
      AuthEnvelopedData ap = AuthEnvelopedData.getInstance(cip.getContent());
      unauthAttr = ap.getUnauthAttrs();
    }
    
    // decrypt the message
    byte[] msgdec = conn.decryptMessage(actId, decryptionCardHandle, clientsystemId, mandantId, userId, workplaceId, bodyBytes);
    ByteArrayInputStream bis = new ByteArrayInputStream(msgdec);
    // The decrypted bytes are parsed as a MIME body part, so its headers and transfer encoding are
    // handled.
    MimePart mp = new MimeBodyPart(bis);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // copy the decrypted content into the buffer (same approach as above)
    try (InputStream is = mp.getInputStream()) {
      // decryptedMsg receives the transfer-decoded CMS SignedData; these bytes are passed to
      // verifyMessage and their length goes into the PDF report.
      int c = 0;
      while ((c = is.read()) != -1) {
        bos.write(c);
      }
    }
    byte[] decryptedMsg = bos.toByteArray();
    bos.reset();
    // A second getInputStream reads the same part again, this time through BouncyCastle's
    // streaming SignedData parser with the "BC" provider. Its signer infos, used in
    // createMailFooter, are only available after the content stream below has been read to the
    // end.
    CMSSignedDataParser sp = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), mp.getInputStream());
    CMSTypedStream recData = sp.getSignedContent();
    try (InputStream signedStream = recData.getContentStream()) {
      int c = 0;
      while ((c = signedStream.read()) != -1) {
        bos.write(c);
      }
    }
    byte[] signedContent = bos.toByteArray();
    bos = null;
    
    // remove "Content-Type: message/rfc822" from the signed content
    byte[] preHeader = "Content-Type: message/rfc822\r\n\r\n".getBytes("UTF-8");
    int preHeaderLength = preHeader.length;

    // The prefix is only checked and logged here; it is cut off below whether it matched or not.
    if (signedContent.length > preHeaderLength) {
      // check if signed content starts with preHeader
      boolean preHeaderMatch = IntStream.range(0, preHeaderLength).allMatch(i -> preHeader[i] == signedContent[i]);
      if (preHeaderMatch) {
        FehlerLogger.writeFehlerLogInfo(actId, "pre-header " +
            "('Content-Type: message/rfc822' followed by an empty line) is present");
      } else {
        FehlerLogger.writeFehlerLog(actId, "pre-header " +
            "('Content-Type: message/rfc822' followed by an empty line) is missing!");
      }
    } else {
      FehlerLogger.writeFehlerLogFatal(actId, "signed content length is way too short ("+signedContent.length+")!");
    }
    // copyOfRange drops the first preHeaderLength bytes
    // of the signedContent and returns the rest as a new array
    byte[] signedContentPayload = Arrays.copyOfRange(signedContent, preHeaderLength, signedContent.length);
    
    // Create a Message object of the signed content
    Message msgout = new Message(Session.getInstance(new Properties()), new ByteArrayInputStream(signedContentPayload));
    
    // Verification is done by the Konnektor on the complete SignedData; its report drives both the
    // footer text and the PDF.
    VerifyResult vres = conn.verifyMessage(actId, clientsystemId, mandantId, workplaceId, decryptedMsg);

    // add PDF with signature verification report
    MimeMultipart finalMultiPart = createFinalMimeMultipart(actId, vres, headerMimeMsg, msgout, decryptedMsg.length, unauthAttr, sp);
    
    msgout.setContent(finalMultiPart);
    bos = new ByteArrayOutputStream();
    // saveChanges updates the Content-Type and related headers for the new multipart before
    // serializing.
    msgout.saveChanges();
    msgout.writeTo(bos);
    return bos.toByteArray();
  }

  
  /**
   * Picks the rebuild from the inner message's content. Text gets the footer appended;
   * multipart/alternative and multipart/mixed are rebuilt into a new multipart/mixed with the PDF
   * as the last part; multipart/report is returned as it is, without footer or PDF. The PDF and
   * footer are created before this choice, so their checks run for every message. Any other
   * structure gets the still empty multipart/mixed.
   */
  private MimeMultipart createFinalMimeMultipart(String actId, VerifyResult vres, MimeMessage headerMimeMsg, Message msgout, int decryptedMsgLength, ASN1Set unauthAttr, CMSSignedDataParser sp) throws Exception {
    MimeBodyPart mimePartPdf = createPdfMimepart(vres, decryptedMsgLength);
    FehlerLogger.writeFehlerLogDetailed(actId, "MimeBodyPart with PDF created");
    // create footer with signature info
    String hinweisTxt = createMailFooter(actId, vres.verificationReport, headerMimeMsg, msgout, unauthAttr, sp);
    FehlerLogger.writeFehlerLogDetailed(actId, "footer created");
    Object mimeContent = msgout.getContent();

    MimeMultipart finalMultiPart = new MimeMultipart("mixed");
    if (mimeContent instanceof String) {
      FehlerLogger.writeFehlerLogInfo(actId, "processing plain text message");
      // -- Plain text message --
      // modify content
      MimeBodyPart mbp = modifyPlainText(msgout, hinweisTxt, mimeContent);
      // write all mime bodyparts to final multipart
      finalMultiPart.addBodyPart(mbp);
      finalMultiPart.addBodyPart(mimePartPdf);
      return finalMultiPart;

    } else if (mimeContent instanceof MimeMultipart) {
      MimeMultipart mmp = (MimeMultipart) mimeContent;
      if (mmp.getContentType().startsWith("multipart/alternative")) {
        FehlerLogger.writeFehlerLogInfo(actId, "processing multipart/alternative message");
        // -- multipart/alternative message --
        // modify content and write all mime bodyparts to final multipart
        finalMultiPart = modifyMultipartAlternative(hinweisTxt, mmp, finalMultiPart);
        finalMultiPart.addBodyPart(mimePartPdf);
        return finalMultiPart;
        
      } else if (mmp.getContentType().startsWith("multipart/mixed")) {
        FehlerLogger.writeFehlerLogInfo(actId, "processing multipart/mixed message");
        // -- multipart/mixed message --
        finalMultiPart = modifyMultipartMixed(msgout, hinweisTxt, mmp, finalMultiPart);
        finalMultiPart.addBodyPart(mimePartPdf);
        return finalMultiPart;

      } else if (mmp.getContentType().startsWith("multipart/report")) {
        FehlerLogger.writeFehlerLogInfo(actId, "MDN (multipart/report message) is being returned without further processing");
        // -- multipart/report message --
        return mmp;
      } else {
        FehlerLogger.writeFehlerLog(actId, "Message multipart content type is unkown: "+mmp.getContentType());
      }
    } else {
      FehlerLogger.writeFehlerLog(actId, "Message is neither plain nor multipart, type unkown: "+mimeContent.getClass().getName());
    }
    FehlerLogger.writeFehlerLog(actId, "returning emtpy MimeMultipart");
    return finalMultiPart;
  }

  /**
   * The PDF comes from SignatureReportGenerator, given the verification report, the timestamp as a
   * Date (or null when there is none) and the decrypted size. The quoted file name appears in both
   * the Content-Type and the disposition.
   */
  private MimeBodyPart createPdfMimepart(VerifyResult vres, int decryptedMsgLength) throws Exception {
    byte[] pdf = SignatureReportGenerator.createReport(vres.verificationReport, vres.timestamp!=null?vres.timestamp.getTime():null, decryptedMsgLength);
    String attachmentName = "\"Signaturpruefungsbericht.pdf\"";
    MimeBodyPart mbp = new MimeBodyPart();
    mbp.setDataHandler(new DataHandler(new ByteArrayDataSource(pdf, "application/pdf; name=" + attachmentName)));
    mbp.setDisposition("attachment; filename=" + attachmentName);
    return mbp;
  }

  /**
   * Keeps attachments as they are, adds the footer to text and HTML parts, and rebuilds nested
   * multipart/alternative parts. Body parts of any other type are kept as they are.
   */
  private MimeMultipart modifyMultipartMixed(Message msgout, String hinweisTxt, MimeMultipart mmp,
      MimeMultipart finalMultiPart) throws MessagingException, IOException {
    for (int i = 0; i < mmp.getCount(); i++) {
      MimeBodyPart bp = (MimeBodyPart) mmp.getBodyPart(i);
      // The attachment test comes first, so a text/plain or text/html part marked as an attachment
      // keeps its content without a footer.
      if (isAttachment(bp)) {
        finalMultiPart.addBodyPart(bp);
      } else if (bp.isMimeType("text/plain")) {
        bp = modifyPlaintextBodyPart(bp, hinweisTxt);
        finalMultiPart.addBodyPart(bp);
      } else if (bp.isMimeType("text/html")) {
        bp = modifyHtmlBodyPart(bp, hinweisTxt);
        finalMultiPart.addBodyPart(bp);
      } else if (bp.isMimeType("multipart/alternative")) {
        MimeMultipart innerMMP = (MimeMultipart) bp.getContent();
        // The nested alternative becomes a new part of finalMultiPart before it is filled; text
        // and HTML alternatives get the footer, and other alternatives are kept unchanged.
        MimeMultipart mpMixedAlternative = newChild(finalMultiPart, "alternative");
        for (int j = 0; j < innerMMP.getCount(); j++) {
          MimeBodyPart innerBP = (MimeBodyPart) innerMMP.getBodyPart(j);
          if (innerBP.isMimeType("text/plain")) {
            innerBP = modifyPlaintextBodyPart(innerBP, hinweisTxt);
          } else if (innerBP.isMimeType("text/html")) {
            innerBP = modifyHtmlBodyPart(innerBP, hinweisTxt);
          } else {
            FehlerLogger.writeFehlerLogDetailed("", "inner mime body part is type: '"+msgout.getContentType()+"'");
          }
          mpMixedAlternative.addBodyPart(innerBP);
        }
      } else {
        // Top-level parts of any other type, such as images shown inline, are carried over
        // unchanged.
        FehlerLogger.writeFehlerLogDetailed("", "mime body part in mixed is type: '"+msgout.getContentType()+"'");
        finalMultiPart.addBodyPart(bp);
      }
    }
    return finalMultiPart;
  }

  /**
   * Wraps every alternative in one new multipart/alternative child of finalMultiPart, so the
   * footer appears in both the text and the HTML version. The method returns finalMultiPart, to
   * which the caller then adds the PDF next to that child.
   */
  private MimeMultipart modifyMultipartAlternative(String hinweisTxt, MimeMultipart mmp, MimeMultipart finalMultiPart)
      throws MessagingException, IOException {
    MimeMultipart mpMixedAlternative = newChild(finalMultiPart, "alternative");
    for (int i = 0; i < mmp.getCount(); i++) {
      MimeBodyPart bp = (MimeBodyPart) mmp.getBodyPart(i);
      if (bp.isMimeType("text/plain")) {
        bp = modifyPlaintextBodyPart(bp, hinweisTxt);
      } else if (bp.isMimeType("text/html")) {
        bp = modifyHtmlBodyPart(bp, hinweisTxt);
      } else {
        FehlerLogger.writeFehlerLogDetailed("", "mime body part in alternative is type: '"+bp.getContentType()+"'");
      }
      mpMixedAlternative.addBodyPart(bp);
    }
    return finalMultiPart;
  }

  /**
   * Used for a single-part message whose content came back as a String. For text/plain, a newline
   * and the footer are appended. For text/html, the footer, with its newlines turned into <br>,
   * goes in front of the last </body>. For any other type, the returned part has no content set.
   */
  private MimeBodyPart modifyPlainText(Message msgout, String hinweisTxt, Object mimeContent)
      throws MessagingException {
    String m = (String) mimeContent;
    MimeBodyPart mbp = new MimeBodyPart();
    if (msgout.isMimeType("text/plain")) {
      m = m + "\n" + hinweisTxt;
      mbp.setContent(m, msgout.getContentType());
    } else if (msgout.isMimeType("text/html")) {
      String hinweisHtml = hinweisTxt.replaceAll("\n", "<br>");
      String m2 = replaceLast("</body>", hinweisHtml + "</body>", m);
      mbp.setContent(m2, msgout.getContentType());
    } else {
      FehlerLogger.writeFehlerLogDetailed("", "mime message is type: '"+msgout.getContentType()+"'");
    }
    return mbp;
  }

  /**
   * Uses the same PIN procedure as getSignHandle, but the PIN depends on the card type: types
   * starting with "SM" use PIN.SMC, all others PIN.CH. Here any Exception, not only
   * KonnektorException, skips a card. The method throws when no candidate card exists or none of
   * them ends in VERIFIED or OK.
   */
  private String getCardHandle(String actId, ContentInfo cip, String userMailAddress)
      throws KonnektorException, MessagingException, CMSException, IOException {
    // get a list of all available cards
    List<Card> allCards = conn.getAllHbaSmcbCards(actId, clientsystemId, mandantId, userId, workplaceId);
    // get the ICCSNs of the potential decryption cards from the cache
    List<String> iccsns = getICCSNs(actId, cip, userMailAddress);
    // get the cards for decryption from the list of all cards
    List<Card> potentialDecryptionCards = getDecryptionCards(actId, allCards, iccsns, cip, userMailAddress);
    
    if (!potentialDecryptionCards.isEmpty()) {
      String decryptionCardHandle = null;
      for (Card decryptionCard : potentialDecryptionCards) {
        try {
          FehlerLogger.writeFehlerLogInfo(actId, "try to use card with ICCSN '"+decryptionCard.iccsn+"'");
          decryptionCardHandle = decryptionCard.handle;
          String status = conn.getPINStatus(actId, decryptionCardHandle, clientsystemId, mandantId, userId, workplaceId,
              decryptionCard.type.startsWith("SM") ? "PIN.SMC" : "PIN.CH");
          
          if (status.equals("BLOCKED")) {
            throw new KonnektorException("card ('"+decryptionCard.iccsn+"') is not usable, PinStatus == Blocked",null,null);
          } else if (!status.equals("VERIFIED")) {
            boolean more = true;
            while (more) {
              status = conn.verifyPIN(actId, decryptionCardHandle, clientsystemId, mandantId, userId, workplaceId,
                  decryptionCard.type.startsWith("SM") ? "PIN.SMC" : "PIN.CH");
              if (!status.equals("REJECTED")) {
                more = false;
              }
            }
            if (!status.equals("OK")) {
              throw new KonnektorException("card ('"+decryptionCard.iccsn+"') is not usable, PinStatus != OK",null,null);
            } else {
              FehlerLogger.writeFehlerLogInfo(actId, "card ('"+decryptionCard.iccsn+"') has PinStatus 'OK'");
            }
          } else {
            FehlerLogger.writeFehlerLogInfo(actId, "card ('"+decryptionCard.iccsn+"') has PinStatus 'VERIFIED'");
          }
          // The first usable card wins; the remaining candidates are not tried.
          break;
        } catch (Exception e) {
          FehlerLogger.writeFehlerLog(actId, "card ('"+decryptionCard.iccsn+"') is not usable: "+e.getMessage());
          decryptionCardHandle = null;
          continue;
        }
      }
      if (decryptionCardHandle == null) {
        throw new KonnektorException("none of the potential decryption cards is usable",null,null);
      }
      return decryptionCardHandle;
    } else {
      throw new KonnektorException("no card identifyable for decryption",null,null);
    }
  }

  /**
   * The empty part is added to parent first and the new multipart set as its content; the caller
   * fills the returned child afterwards, and because the part holds that same object, the parent
   * sees the filled content.
   */
  private MimeMultipart newChild(MimeMultipart parent, String alternative) throws MessagingException {
    MimeMultipart child = new MimeMultipart(alternative);
    MimeBodyPart mbp = new MimeBodyPart();
    parent.addBodyPart(mbp);
    mbp.setContent(child);
    return child;
  }
  
  /**
   * A substring test on the disposition value; a part without a Content-Disposition header counts
   * as no attachment.
   */
  private boolean isAttachment(BodyPart bp) throws MessagingException {
    boolean isAttachment = bp.getDisposition() != null && bp.getDisposition().contains("attachment");
    return isAttachment;
  }

  /**
   * The content must be a String, as JavaMail returns it for text parts; the original
   * Content-Type, charset included, is reused when the content is set again.
   */
  private MimeBodyPart modifyPlaintextBodyPart(MimeBodyPart bp, String hinweisTxt) throws MessagingException, IOException {
    String m = (String) bp.getContent();
    m = m + "\n" + hinweisTxt;
    bp.setContent(m, bp.getContentType());
    return bp;
  }

  /**
   * Footer lines are joined with <br> for HTML. If the HTML has no </body>, replaceLast returns it
   * unchanged, so that part gets no footer.
   */
  private MimeBodyPart modifyHtmlBodyPart(MimeBodyPart bp, String hinweisTxt) throws MessagingException, IOException {
    String hinweisHtml = hinweisTxt.replaceAll("\n", "<br>");
    String m = (String) bp.getContent();
    String m2 = replaceLast("</body>", hinweisHtml + "</body>", m);
    bp.setContent(m2, bp.getContentType());
    return bp;
  }
  
  /**
   * Searches case-insensitively by lowercasing the text, so find must be given in lowercase; the
   * index found is then applied to the original string. Example: in "<p>a</p></BODY>", find
   * "</body>" is found at index 8, and "</BODY>" is replaced by the given text.
   */
  private static String replaceLast(final String find, final String replace, final String string) {
    final int lastIndex = string.toLowerCase().lastIndexOf(find);

    if (lastIndex == -1) {
        return string;
    }

    final String beginString = string.substring(0, lastIndex);
    final String endString = string.substring(lastIndex + find.length());

    return beginString + replace + endString;
  }

  /**
   * Does nothing when rcpt already has an entry. Otherwise it asks LDAP, passing whether the
   * Konnektor can encrypt with ECC, and stores a non-null result. Any exception is logged and
   * swallowed, so an address without a certificate simply stays out of the map.
   */
  private void checkCertificateIsAvailable(String id, String rcpt, Map<String, List<byte[]>> map) {
    if (map.containsKey(rcpt)) {
      return;
    }
    try {
      LDAP ldap = new LDAP(conn, mandantId, clientsystemId, workplaceId, userId);
      List<byte[]> cert = ldap.getMailCertificates(id, rcpt, conn.isCapableOfEccEncryption());
      if (cert != null) {
        map.put(rcpt, cert);
      }
    } catch (Exception e) {
      FehlerLogger.writeFehlerLog(id, "Error in LDAP creation: "+e.getMessage());
    }
  }

  /**
   * Compares the outer header (msgin) with the signed inner message (msgout) and stops at the
   * first difference. Date and Sender are compared only when the outer message has them. From,
   * Reply-To, To, Cc and Bcc are compared as unordered lists, and X-KIM-Dienstkennung must match
   * exactly.
   */
  private static boolean checkHeader(String actId, MimeMessage msgin, MimeMessage msgout) throws MessagingException {
    FehlerLogger.writeFehlerLogInfo(actId, "compare headers of inner and outer message");
    if (msgin.getSentDate() != null) {
      if (!msgin.getSentDate().equals(msgout.getSentDate())) {
        FehlerLogger.writeFehlerLog(actId, "header comparison failed: Date");
        return false;
      }
    }
    Address[] fromin = msgin.getFrom();
    Address[] fromout = msgout.getFrom();
    if (!isAddressListEquals(fromin, fromout)) {
      FehlerLogger.writeFehlerLog(actId, "header comparison failed: From");
      return false;
    }
    if (msgin.getSender() != null) {
      if (!msgin.getSender().equals(msgout.getSender())) {
        FehlerLogger.writeFehlerLog(actId, "header comparison failed: Sender");
        return false;
      }
    }
    Address[] replyin = msgin.getReplyTo();
    Address[] replyout = msgout.getReplyTo();
    if (!isAddressListEquals(replyin, replyout)) {
      FehlerLogger.writeFehlerLog(actId, "header comparison failed: Reply-To");
      return false;
    }
    Address[] toin = msgin.getRecipients(RecipientType.TO);
    Address[] toout = msgout.getRecipients(RecipientType.TO);
    if (!isAddressListEquals(toin, toout)) {
      FehlerLogger.writeFehlerLog(actId, "header comparison failed: To");
      return false;
    }
    Address[] ccin = msgin.getRecipients(RecipientType.CC);
    Address[] ccout = msgout.getRecipients(RecipientType.CC);
    if (!isAddressListEquals(ccin, ccout)) {
      FehlerLogger.writeFehlerLog(actId, "header comparison failed: Cc");
      return false;
    }
    Address[] bccin = msgin.getRecipients(RecipientType.BCC);
    Address[] bccout = msgout.getRecipients(RecipientType.BCC);
    if (!isAddressListEquals(bccin, bccout)) {
      FehlerLogger.writeFehlerLog(actId, "header comparison failed: Bcc");
      return false;
    }
    String[] xKimDienstkennungIn = msgin.getHeader("X-KIM-Dienstkennung");
    String[] xKimDienstkennungOut = msgout.getHeader("X-KIM-Dienstkennung");
    // Passes when both messages lack the header; otherwise the value arrays must be equal in order
    // and content.
    if ((xKimDienstkennungIn != null || xKimDienstkennungOut != null) && !Arrays.equals(xKimDienstkennungIn, xKimDienstkennungOut)) {
      FehlerLogger.writeFehlerLog(actId, "header comparison failed: X-Kim-Dienstkennung");
      return false;
    }
    FehlerLogger.writeFehlerLogInfo(actId, "header check successful");
    return true;
  }

  /**
   * Both null counts as equal and one null as different. Otherwise the lengths must agree and each
   * address of in must equal some address of out; the order is ignored and repeats are not
   * counted, so [a, a] and [a, b] compare equal.
   */
  private static boolean isAddressListEquals(Address[] in, Address [] out) {
    if (in != null || out != null) {
      if ((in != null && out == null) || (in == null && out != null)) {
        return false;
      }
      if (in.length != out.length) {
        return false;
      }
      for (Address i : in) {
        boolean found = false;
        for (Address o : out) {
          if (o.equals(i)) {
            found = true;
          }
        }
        if (found == false) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Returns true only when the envelope's unauthenticated attributes contain the attribute
   * 1.2.276.0.76.4.173 and each signer's signed attributes contain one with a byte-identical DER
   * encoding. A missing table, signer list, attribute or signed-attribute set returns false. An
   * empty signer collection passes once the envelope attribute exists.
   */
  private static boolean checkRecipients(String actId, AttributeTable at, Collection<SignerInformation> sis) throws MessagingException, CMSException, IOException, SMIMEException {
    FehlerLogger.writeFehlerLogInfo(actId, "checking recipient mail attributes");
    if (at != null && sis != null) {
      Attribute a = at.get(new ASN1ObjectIdentifier("1.2.276.0.76.4.173"));
      if (a != null) {
        byte[] encatt = a.getEncoded();
  
        for (SignerInformation si : sis) {
          AttributeTable hat = si.getSignedAttributes();
          if (hat != null) {
            Attribute ha = hat.get(new ASN1ObjectIdentifier("1.2.276.0.76.4.173"));
            if (ha != null) {
              byte[] sigatt = ha.getEncoded();
              if (!Arrays.equals(encatt, sigatt)) {
                FehlerLogger.writeFehlerLog(actId, "arrays are not equal");
                return false;
              }
            } else {
              FehlerLogger.writeFehlerLog(actId, "SignerInformation doesn't contain '1.2.276.0.76.4.173'");
              return false;
            }
          } else {
            FehlerLogger.writeFehlerLog(actId, "SignedAttribut missing");
            return false;
          }
        }
        FehlerLogger.writeFehlerLogInfo(actId, "recipient mail attribut check successful");
        return true;
      } else {
        FehlerLogger.writeFehlerLog(actId, "AttributeTable doesn't contain '1.2.276.0.76.4.173'");
        return false;
      }
    } else {
      FehlerLogger.writeFehlerLog(actId, "AttributeTable or SignerInformation missing");
      return false;
    }
  }

  private static boolean checkRecipients(MimeMessage msgin, MimeMessage msgsig) throws MessagingException, CMSException, IOException, SMIMEException {
    SMIMEEnveloped m = new SMIMEEnveloped(msgin);
    byte[] encatt = m.getUnprotectedAttributes().get(new ASN1ObjectIdentifier("1.2.276.0.76.4.173")).getEncoded();

    SMIMESigned s = new SMIMESigned(msgsig);
    Collection <SignerInformation> sis = s.getSignerInfos().getSigners();

    for (SignerInformation si : sis) {
      byte[] sigatt = si.getSignedAttributes().get(new ASN1ObjectIdentifier("1.2.276.0.76.4.173")).getEncoded();
      if (!Arrays.equals(encatt, sigatt)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Both checks run before vr is looked at, so their exceptions surface even for unsigned mail.
   * The footer reports only the first finding, in this order: no report or no individual reports,
   * format, signature math, certificate path invalid or indetermined, then a header mismatch and a
   * recipient-attribute mismatch. The success line follows only when all of these pass.
   */
  private static String createMailFooter(String actId, VerificationReportType vr, MimeMessage headerMimeMsg, Message msgout, ASN1Set unauthAttr, CMSSignedDataParser sp) throws MessagingException, CMSException, IOException, SMIMEException {
    boolean headerOK = checkHeader(actId, headerMimeMsg, msgout);
    boolean recipientOK = checkRecipients(actId, new AttributeTable(unauthAttr), sp.getSignerInfos().getSigners());
    StringWriter sw = new StringWriter();
    sw.append("---------------------------------------------\n");
    sw.append("Die Nachricht wurde entschlüsselt.\n");
    if (vr == null) {
      sw.append("Die Nachricht ist nicht signiert. Die Nachricht ist deshalb eventuell manipuliert worden.\n");
      return sw.toString();
    } else {
      IndividualReportType[] irs = vr.getIndividualReportArray();
      if (irs == null || irs.length == 0) {
        sw.append("Die Nachricht ist nicht signiert. Die Nachricht ist deshalb eventuell manipuliert worden.\n");
        return sw.toString();
      }
      for (IndividualReportType ir : irs) {
        DetailedSignatureReportType dsr = ir.getDetails().getDetailedSignatureReport();
        // Each individual report is checked in turn; the first failing report decides the text,
        // and later reports are not examined.
        if (!dsr.getFormatOK().getResultMajor().equals("urn:oasis:names:tc:dss:1.0:detail:valid")) {
          sw.append("Die Signatur der Nachricht konnte aufgrund eines falschen Formats nicht geprüft werden. Die Nachricht ist deshalb eventuell manipuliert worden.\n");
          return sw.toString();
        }
        if (!dsr.getSignatureOK().getSigMathOK().getResultMajor().equals("urn:oasis:names:tc:dss:1.0:detail:valid")) {
          sw.append("Die Prüfung der Signatur hat ergeben, dass die Nachricht manipuliert wurde.\n");
          return sw.toString();
        }
        // Any path result other than invalid or indetermined, for example valid, counts as passing
        // and moves on to the next report.
        if (dsr.getCertificatePathValidity().getPathValiditySummary().getResultMajor().equals("urn:oasis:names:tc:dss:1.0:detail:invalid")) {
          sw.append("Die Signatur der Nachricht wurde geprüft. Die dabei durchgeführte Integritätsprüfung der Nachricht war erfolgreich. ");
          sw.append("Der Status des zur Signatur verwendeten Zertifikats konnte nicht vollständig durchgeführt werden, weil nicht alle am Signaturprozess beteiligten Zertifikate validiert werden konnten.\n");
          return sw.toString();
        } else if (dsr.getCertificatePathValidity().getPathValiditySummary().getResultMajor().equals("urn:oasis:names:tc:dss:1.0:detail:indetermined")) {
          sw.append("Die Signatur der Nachricht wurde geprüft. Die dabei durchgeführte Integritätsprüfung der Nachricht war erfolgreich. ");
          sw.append("Der Status des zur Signatur verwendeten Zertifikats konnte nicht vollständig geprüft werden, weil zum Prüfungszeitpunkt nicht alle erforderlichen technischen Ressourcen verfügbar waren.\n");
          return sw.toString();
        }
      }
      if (!headerOK) {
        sw.append("Die Signatur der Nachricht wurde geprüft. Die Prüfung hat ergeben, dass die Nachricht nach dem Verschlüsseln manipuliert wurde. ");
        sw.append("Möglicherweise wurde die verschlüsselte Nachricht auch an einen nicht empfangsberechtigten Personenkreis versendet.\n");
        return sw.toString();
      }
      if (!recipientOK) {
        sw.append("Die Signatur der Nachricht wurde geprüft. Die Prüfung hat ergeben, dass die Nachricht manipuliert wurde, um einem anderen Nutzer das Entschlüsseln der Nachricht mit einem Schlüssel, ");
        sw.append("der nicht in seinem Besitz ist, zu ermöglichen.\n");
        return sw.toString();
      }
    }
    sw.append("Die Signatur wurde erfolgreich geprüft.\n");
    return sw.toString();
  }


  /**
   * Wraps the original complete message, unchanged, as a message/rfc822 part behind a plain-text
   * explanation chosen by reason; the subject says decryption failed. msg is cleared right after
   * its complete message is taken, so the caller cannot use msg afterwards.
   */
  public static byte[] buildErrorMimeMessage(String reason, KimMimeMessage msg, String userMailAddress) throws KonnektorException, MessagingException, IOException {
    // get the complete mime message
    MimeMessage completeMimeMsg = msg.getCompleteMimeMessage();
    // getting rid of unused data
    msg.clear();
    
    // prepare new message
    MimeMessage msgout = new MimeMessage(Session.getInstance(new Properties()));
    if ( completeMimeMsg.getSentDate() != null ) {
      msgout.setSentDate(completeMimeMsg.getSentDate());
    }
    if ( completeMimeMsg.getFrom() != null && completeMimeMsg.getFrom().length > 0) {
      for (Address a : completeMimeMsg.getFrom()) {
        msgout.setFrom(a);
      }
    }
    if ( completeMimeMsg.getSender() != null ) {
      msgout.setSender(completeMimeMsg.getSender());
    }
    // Reply-To is copied only when the header itself exists, since getReplyTo would otherwise
    // return the From addresses.
    if ( completeMimeMsg.getHeader("Reply-To") != null ) {
      msgout.setReplyTo(completeMimeMsg.getReplyTo());
    }
    if ( completeMimeMsg.getRecipients(RecipientType.TO) != null && completeMimeMsg.getRecipients(RecipientType.TO).length > 0) {
      for (Address a : completeMimeMsg.getRecipients(RecipientType.TO)) {
        msgout.setRecipient(RecipientType.TO, a);
      }
    }
    if ( completeMimeMsg.getRecipients(RecipientType.CC) != null && completeMimeMsg.getRecipients(RecipientType.CC).length > 0) {
      for (Address a : completeMimeMsg.getRecipients(RecipientType.CC)) {
        msgout.setRecipient(RecipientType.CC, a);
      }
    }
    if ( completeMimeMsg.getRecipients(RecipientType.BCC) != null && completeMimeMsg.getRecipients(RecipientType.BCC).length > 0) {
      for (Address a : completeMimeMsg.getRecipients(RecipientType.BCC)) {
        msgout.setRecipient(RecipientType.BCC, a);
      }
    }
    msgout.setSubject("Die Nachricht konnte nicht entschlüsselt werden");

    MimeMultipart mp = new MimeMultipart();
    MimeBodyPart part1 = new MimeBodyPart();
    // The explanation is the first part, as UTF-8 plain text; the untouched original follows as
    // the second part so it can be forwarded and processed again.
    part1.setContent(getErroMailBodyContent(reason, userMailAddress), "text/plain; charset=utf-8");
    mp.addBodyPart(part1);
    
    MimeBodyPart part2 = new MimeBodyPart();
    part2.setContent(completeMimeMsg, "message/rfc822");
    mp.addBodyPart(part2);
    
    msgout.setContent(mp);
    
    msgout.saveChanges();
    
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      msgout.writeTo(bos);
      msgout = null;
    } catch (Exception exc) {
      // Serialization errors are rethrown as KonnektorException, as in signAndEncrypt.
      throw new KonnektorException(exc.getMessage(), null, exc);
    }
    return bos.toByteArray();
  }
  
  /**
   * "wrongFormat" and "noKonnektor" each have their own text; any other non-null reason gives the
   * missing-key text with userMailAddress inserted, asking the user to forward the mail to that
   * address.
   */
  private static String getErroMailBodyContent(String reason,String userMailAddress) throws UnsupportedEncodingException {
    String s = null;
    switch (reason) {
      case "wrongFormat":
        s = "Die Nachricht wurde als eine verschlüsselte KIM-Nachricht gekennzeichnet, konnte aber auf Grund des falschen Formats nicht entschlüsselt werden. Die Verschlüsselte Nachricht befindet sich im Anhang.";
        break;
      case "noKonnektor":
        s = "Die Entschlüsselung konnte nicht erfolgen, weil der Konnektor nicht antwortet. Stellen Sie sicher, dass der Konnektor wieder zur Verfügung steht und leiten Sie diese Nachricht an Ihre eigene E-Mail-Adresse (<Email Adresse>) weiter. Beim nächsten Abholen wird der Verschlüsselungsvorgang wiederholt.";
        break;
      default:
        s = "Der für die Entschlüsselung der Nachricht benötigte Schlüssel wurde nicht gefunden. Überprüfen Sie, ob die entsprechende Karte gesteckt ist und leiten Sie diese Nachricht an Ihre eigene Email Adresse "+userMailAddress+" weiter. Beim nächsten Abholen wird der Entschlüsselungsvorgang wiederholt.";
        break;
    }
    byte[] b = s.getBytes("UTF-8");
    return new String(b);
  }
  
  /**
   * Builds a mail from the sender to the sender, dated now, that lists each address in rcpt on its
   * own line below the original subject. It returns the serialized message decoded as UTF-8 text.
   */
  public static String buildNotificationMail(String sender, String subject, List <String> rcpt) throws MessagingException, IOException {
    Session session = Session.getInstance(new Properties());
    MimeMessage msgout = new MimeMessage(session);
    msgout.setFrom(sender);
    msgout.addRecipients(javax.mail.Message.RecipientType.TO, sender);
    msgout.setSentDate(new Date());
    msgout.setSubject("Fehlerbenachrichtigung");
    StringWriter sw = new StringWriter();
    sw.append("Folgende Empfänger der Nachricht mit dem Betreff '");
    sw.append(subject);
    sw.append("' können die Nachricht wegen fehlenden Zertifikaten nicht erhalten:\n");
    for (String s : rcpt) {
      sw.append(s).append("\n");
    }
    byte[] b = sw.toString().getBytes("UTF-8");
    msgout.setContent(new String(b),"text/plain; charset=utf-8");
    msgout.saveChanges();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    msgout.writeTo(bos);
    return new String(bos.toByteArray(), "UTF-8");
  }


  /**
   * Looks up each recipient ID (a DER-encoded IssuerAndSerialNumber for this user) in the Cache
   * with the configured time to live. Misses are dropped, so the result can be shorter than the ID
   * list, or empty.
   */
  private List<String> getICCSNs(String actId, ContentInfo cip, String userMailAddress) throws MessagingException, CMSException, IOException {
    List<byte[]> ids = getCertIDs(actId, cip, userMailAddress);
    List<String> res = new ArrayList<String>();
    
    for (byte[] id : ids) {
      String h = Cache.get(id, duration);
      if (h != null) {
        res.add(h);
      }
    }
    FehlerLogger.writeFehlerLogDetailed(actId, "Cache found "+res.size()+" ICCSNs for potential decryption cards ("+String.join(",", res)+")");
    return res;
  }


  /**
   * Reads the C.ENC certificates from every card and keeps each card where some certificate's
   * issuer and serial number match one of the user's IDs. The card's ICCSN is stored in the Cache
   * under that ID, so getICCSNs finds it next time. A KonnektorException on one card is logged and
   * the next card tried. A card is added once per matching pair, so it can appear more than once.
   */
  private List<Card> selectHandle(String actId, ContentInfo cip, List<Card> cards, String userMailAddress) throws MessagingException, CMSException, IOException {
    List<Card> res = new ArrayList<Card>();
    
    List<byte[]> ids = getCertIDs(actId, cip, userMailAddress);
    
    List<String> certReferences = new ArrayList<String>();
    certReferences.add("C.ENC");
    if (cards != null && !cards.isEmpty()) {
      for (Card card : cards) {
        try {
          FehlerLogger.writeFehlerLogDetailed(actId, "try to read certificate from card handle '"+card.handle+"' with ICCSN '"+card.iccsn+"'");
          List<Cert> certs = conn.readCardCertificates(actId, card.handle, clientsystemId, mandantId, userId, workplaceId, certReferences);
          if (certs != null && !certs.isEmpty()) {
            for (Cert cert : certs) {
              Certificate c = Certificate.getInstance(cert.getContent());
              FehlerLogger.writeFehlerLogDetailed(actId, "found serial/issuer: " + c.getSerialNumber() + "/'" + c.getIssuer()+"'");
              IssuerAndSerialNumber iasnFromCert = new IssuerAndSerialNumber(c);
              for (byte[] id : ids) {
                IssuerAndSerialNumber iasnFromCache = IssuerAndSerialNumber.getInstance(id);
                if (isIssuerAndSerialNumberEqual(iasnFromCache, iasnFromCert)) {
                  Cache.add(id, card.iccsn);
                  res.add(card);
                }
              }  
            }          
          } 
        } catch (KonnektorException e) {
          FehlerLogger.writeFehlerLog(actId, e.getMessage());
        }
      }
    }
    return res;
  }


  /**
   * Parses attribute 1.2.276.0.76.4.173 from the envelope's unauthenticated attributes, using the
   * same choice of envelope type as decryptVerify. Each value is a two-element sequence of an IA5
   * e-mail address and an IssuerAndSerialNumber. Entries whose address equals userMailAddress,
   * ignoring case, are returned DER-encoded; values of any other size are skipped.
   */
  private static List<byte[]> getCertIDs(String actId, ContentInfo cip, String userMailAddress) throws MessagingException, CMSException, IOException {
    FehlerLogger.writeFehlerLogDetailed(actId, "reading CIP for '"+userMailAddress+"'");
    List<byte[]> res = new ArrayList<byte[]>();
    if (!"1.2.840.113549.1.9.16.1.23".equals(cip.getContentType().getId())) {
      FehlerLogger.writeFehlerLog("...", "Unknown content type: "+cip.getContentType().getId());
    }
    AttributeTable at = null; 
    if ("1.2.840.113549.1.7.3".equals(cip.getContentType().getId()) && !Konfiguration.isKonnektorKonform()) {
      FehlerLogger.writeFehlerLog("...", "EnvelopedData found, but old connector style enabled");
      EnvelopedData ep = EnvelopedData.getInstance(cip.getContent());
      at = new AttributeTable(ep.getUnprotectedAttrs());
    } else {
      AuthEnvelopedData ap = AuthEnvelopedData.getInstance(cip.getContent());
      at = new AttributeTable(ap.getUnauthAttrs());
    }
    
    Attribute a = at.get(new ASN1ObjectIdentifier("1.2.276.0.76.4.173"));
    ASN1Encodable[] vs = a.getAttributeValues();
    
    for (ASN1Encodable v : vs) {
      ASN1Sequence seq = (ASN1Sequence) v;
      if (seq.size() == 2) {
        DERIA5String email = (DERIA5String) seq.getObjectAt(0);
        String emailToLowerCase = email.getString().toLowerCase();
        if (emailToLowerCase.equals(userMailAddress.toLowerCase())) {
          ASN1Sequence ri = (ASN1Sequence) seq.getObjectAt(1);
          IssuerAndSerialNumber iasn = IssuerAndSerialNumber.getInstance(ri);
          FehlerLogger.writeFehlerLogDetailed(actId, "found serial/issuer: " + iasn.getSerialNumber() + "/'" + iasn.getName()+"'");
          res.add(iasn.getEncoded());
        }
      }
    }
    FehlerLogger.writeFehlerLogDetailed(actId, "mail is encrypted with "+res.size()+" certificate(s)");
    return res;
  }


  /**
   * Returns true when both issuer names and both serial numbers are equal; a null argument gives
   * false.
   */
  private static boolean isIssuerAndSerialNumberEqual(IssuerAndSerialNumber one, IssuerAndSerialNumber two) throws IOException {
    if (one != null && two != null) {
      X500Name nameOne = one.getName();
      X500Name nameTwo = two.getName();
      if (!nameOne.equals(nameTwo)) {
        return false;
      }
      ASN1Integer serialOne = one.getSerialNumber();
      ASN1Integer serialTwo = two.getSerialNumber();
      if (!serialOne.equals(serialTwo)) {
        return false;
      }
      return true;
    } else {
      return false;
    }
  }


  /**
   * A message passes only if all of these hold: exactly one X-KOM-LE-Version header with the value
   * "1.0"; the subject "KOM-LE-Nachricht"; a content type starting with "application/pkcs7-mime;";
   * and a CMS envelope with no originator info, only key-transport recipients identified by issuer
   * and serial number, and attribute 1.2.276.0.76.4.173 with all values as two-element pairs.
   * Every check runs and logs even after an earlier one has failed. Parsing errors in the CMS part
   * count as an invalid structure rather than propagating.
   */
  public static boolean checkIncomingMail(String actId, MimeMessage headerMimeMsg, ContentInfo cip) throws MessagingException {
    boolean isHeaderValid = false;
    boolean isSubjectValid = false;
    boolean isContentTypeValid = false;
    boolean isEncryptStructureValid = false;
    
    //check Header
    String h[] = headerMimeMsg.getHeader("X-KOM-LE-Version");
    if ((h != null) && (h.length == 1) && h[0].equals("1.0")) {
      isHeaderValid = true;
    } else {
      FehlerLogger.writeFehlerLog(actId, "header 'X-KOM-LE-Version' incorrect");
    }
    //check Subject
    String s = headerMimeMsg.getSubject();
    if ((s != null) && s.equals("KOM-LE-Nachricht")) {
      isSubjectValid = true;
    } else {
      FehlerLogger.writeFehlerLog(actId, "Subject incorrect");
    }
    //check Content-Type
    String t = headerMimeMsg.getContentType();
    // The semicolon is part of the test, so a bare "application/pkcs7-mime" without parameters
    // fails.
    if ((t != null) && t.startsWith("application/pkcs7-mime;")) {
      isContentTypeValid = true;
    } else {
      FehlerLogger.writeFehlerLog(actId, "ContentType incorrect");
    }
    //check Encrypt structure
    try {
      if (!"1.2.840.113549.1.9.16.1.23".equals(cip.getContentType().getId())) {  
        FehlerLogger.writeFehlerLog("...", "Unknown content type: "+cip.getContentType().getId());
      }
      ASN1Set unauthAttr = null;
      boolean originatorAbsent = true;
      CMSEnvelopedData ced = null;
      
      // The envelope type is chosen the same way as in decryptVerify and getCertIDs, so all three
      // read the same attributes.
      if ("1.2.840.113549.1.7.3".equals(cip.getContentType().getId()) && !Konfiguration.isKonnektorKonform()) {
        FehlerLogger.writeFehlerLog(actId, "EnvelopedData found, but old connector style enabled");
        EnvelopedData ep = EnvelopedData.getInstance(cip.getContent());
        originatorAbsent = ep.getOriginatorInfo() == null;
        ced = new CMSEnvelopedData(cip.getEncoded());
        unauthAttr = ep.getUnprotectedAttrs();
      } else {
      
        AuthEnvelopedData ap = AuthEnvelopedData.getInstance(cip.getContent());
        
        originatorAbsent = ap.getOriginatorInfo() == null;
        // rebuild a normal CMS EnvelopedData object so we can parse
        // it using a CMSEnvelopedData parser
        EnvelopedData ed = new EnvelopedData(ap.getOriginatorInfo(), ap.getRecipientInfos(), ap.getAuthEncryptedContentInfo(), ap.getUnauthAttrs());
        
        ContentInfo ec = new ContentInfo(CMSObjectIdentifiers.envelopedData, ed);
        
        ced = new CMSEnvelopedData(ec.getEncoded());
        
        unauthAttr = ap.getUnauthAttrs();
      }
    
      boolean recipientsIdentified = true;
      // An empty recipient list leaves recipientsIdentified true.
      for (RecipientInformation ri : ced.getRecipientInfos().getRecipients()) {
        if (ri.getRID().getType() == RecipientId.keyTrans) {
          KeyTransRecipientId kt = (KeyTransRecipientId) ri.getRID();
          // A key-transport recipient identified by subject key identifier has no issuer and
          // serial number, so it fails here.
          if (kt.getIssuer() == null || kt.getSerialNumber() == null) {
            recipientsIdentified = false;
          }
        } else {
          recipientsIdentified = false;
        }
      }
      
      
    
      boolean attributeValid = false;
    
      if (unauthAttr != null) {
        AttributeTable at = new AttributeTable(unauthAttr);
        Attribute a = at.get(new ASN1ObjectIdentifier("1.2.276.0.76.4.173"));
        if (a != null) {
          // Set true when the attribute is present and cleared by any malformed value, so an
          // attribute without values passes. A missing attribute set or attribute leaves this
          // false.
          attributeValid = true;
          ASN1Encodable[] vs = a.getAttributeValues();
      
          for (ASN1Encodable v : vs) {
            ASN1Sequence seq = (ASN1Sequence) v;
            if (seq.size() == 2) {
              DERIA5String email = (DERIA5String) seq.getObjectAt(0);
              ASN1Sequence ri = (ASN1Sequence) seq.getObjectAt(1);
              IssuerAndSerialNumber isn = IssuerAndSerialNumber.getInstance(ri);
              if (email == null ||
                  isn.getName() == null ||
                  isn.getSerialNumber() == null) {
                attributeValid = false;
              }
            } else {
              attributeValid = false;
            }
          }
        }
      }

      // Non-short-circuit & gives the same result as && here, since all three operands are plain
      // booleans already computed.
      isEncryptStructureValid = (originatorAbsent & recipientsIdentified & attributeValid);
      
    } catch (Exception e) {
      FehlerLogger.writeFehlerLogDetailed("", "CMS: "+e.getMessage());
      FehlerLogger.writeFehlerLogDetailed("", "CMS", e);
      isEncryptStructureValid = false;
    }
    
    if (!isEncryptStructureValid) {
      FehlerLogger.writeFehlerLog(actId, "CMS structure incorrect");
    }
    //Check all combined
    if (isHeaderValid && isSubjectValid && isContentTypeValid && isEncryptStructureValid) {
      FehlerLogger.writeFehlerLogInfo(actId, "header check successfull");
      return true;
    } else {
      return false;
    }
  }



}
