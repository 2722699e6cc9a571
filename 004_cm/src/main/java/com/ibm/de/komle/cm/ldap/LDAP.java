package com.ibm.de.komle.cm.ldap;

import com.ibm.de.komle.cm.conf.Konfiguration;
import com.ibm.de.komle.cm.konnektor.Konnektor;
import com.ibm.de.komle.cm.logger.AblaufLogger;
import com.ibm.de.komle.cm.logger.FehlerLogger;
import com.ibm.de.komle.cm.logger.PerformanceLogger;
import com.ibm.de.komle.cm.tls.LdapSSLSocketFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax;
import org.bouncycastle.asn1.isismtt.x509.Admissions;
import org.bouncycastle.asn1.isismtt.x509.ProfessionInfo;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;

/**<p>
 * Implementation of a LDAP client for requesting X509 certificates of 
 * message recipients for encrypting messages.
 * 
 *
 */

public class LDAP {
	
	private Hashtable<String, String> env = null;
	private int duration = 0;
	
	/**<p>
	 * Constructor using the respective configuration values for a LDAP connection.
	 * 
	 * @param kon Konnektor (not used)
	 * @param mid not used
	 * @param cid not used
	 * @param wid not used
	 * @param uid not used
	 */
	
	public LDAP(Konnektor kon, String mid, String cid, String wid, String uid) {
		// The cache TTL is read once here, so later configuration changes do not affect this
		// instance.
		duration = Konfiguration.getTimeToLiveCertCache();
		env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		String url = Konfiguration.getLDAPURL();
		env.put(Context.PROVIDER_URL, url);
		// Aliases are not dereferenced, so alias entries are not followed during the search.
		env.put("java.naming.ldap.derefAliases", "never" );
		env.put(Context.SECURITY_AUTHENTICATION,"simple");
		// Simple bind with empty name and password, so the directory is queried anonymously.
		env.put(Context.SECURITY_PRINCIPAL,"");
		env.put(Context.SECURITY_CREDENTIALS,"");
		if (url.startsWith("ldaps")) {
			// Called before the class name is registered because JNDI creates the socket factory
			// by that name through its static getDefault.
			LdapSSLSocketFactory.getDefault();
			env.put("java.naming.ldap.factory.socket", LdapSSLSocketFactory.class.getCanonicalName());
		}
	}

	/**<p>
	 * Constructor with URL and TTL initialization parameters.
	 * 
	 * @param ldapUrl URL of the LDAP server
	 * @param certCacheTTL time to live of cached certificates in minutes
	 */
	
	public LDAP(String ldapUrl, int certCacheTTL) {
		this.duration = certCacheTTL;
		this.env = new Hashtable<String, String>();
		this.env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		this.env.put(Context.PROVIDER_URL, ldapUrl);
		this.env.put("java.naming.ldap.derefAliases", "never");
		this.env.put(Context.SECURITY_AUTHENTICATION,"simple");
		this.env.put(Context.SECURITY_PRINCIPAL,"");
		this.env.put(Context.SECURITY_CREDENTIALS,"");
		if (ldapUrl.startsWith("ldaps")) {
			LdapSSLSocketFactory.getDefault();
			env.put("java.naming.ldap.factory.socket", LdapSSLSocketFactory.class.getCanonicalName());
		}
	}
	
	
	/**<p>
	 * Returns X509 certificates related to a message recipients' email address 
	 * from a LDAP (VZD) server.
	 * 
	 * @param id - Prozess ID
	 * @param mailaddress - mail address of the recipient
	 * @param includeEccCertificates - set to true to include ECC certs, false otherwise
	 * @return list of certificates, or null in case of an error
	 */
	
	public List<byte[]> getMailCertificates(String id, String mailaddress, boolean includeEccCertificates) {
		FehlerLogger.writeFehlerLogInfo(id, "looking for cert");
		// A cache hit skips the directory and the TelematikID and ECC checks, returning the list
		// that was stored.
		// a list without ECC certificates is cached apart from the full one
		String cacheKey = includeEccCertificates ? mailaddress : mailaddress + "#noEcc";
		List<byte[]> cert = Cache.get(cacheKey, duration);
		if (cert == null) {
			// get the cert from VZD
			FehlerLogger.writeFehlerLogInfo(id, "no cert in cache, looking in VZD");
			try {
				cert = new ArrayList<byte[]>();
				// create initial context
				Date start = new Date();
				long startLong = System.currentTimeMillis();
				InitialLdapContext ctx = new InitialLdapContext(env, null);
				// create search attributes
				SearchControls sc = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false, false);
				// search
				NamingEnumeration<SearchResult> res = ctx.search("", "mail={0}", new Object[] { mailaddress }, sc);
				Date end = new Date();
				long endLong = System.currentTimeMillis();
				// The time measured covers only context creation and the search call, not reading
				// the results.
				PerformanceLogger.writePerformanceLog(id, "identify addressee data", start, end, endLong - startLong);
				// now get all entries
				while(res.hasMore()) {
					SearchResult sr = res.next();
					Attribute att = sr.getAttributes().get("userCertificate;binary");
					if (att != null) {
						for (int i = 0; i < att.size(); i++) {
							byte[] b = (byte[])att.get(i);
							if (b != null) cert.add(b);
						}
					}
				}
				// Close is skipped when an exception occurs earlier, since it is not in a finally
				// block.
				ctx.close();
				// check if all certs belong to the same TelematikID
				String uid = null;
				boolean valid = true;
				// Every certificate must carry the admission extension with the same registration
				// number; a certificate without the extension throws, making the whole call return
				// null.
				for (byte[] b : cert) {
					X509CertificateHolder xh = new X509CertificateHolder(b);
					Extension ext = xh.getExtension(new ASN1ObjectIdentifier("1.3.36.8.3.3"));
					AdmissionSyntax as = AdmissionSyntax.getInstance(ext.getParsedValue());
					Admissions [] ads = as.getContentsOfAdmissions();
					for (Admissions ad : ads) {
						ProfessionInfo [] pis = ad.getProfessionInfos();
						for (ProfessionInfo pi : pis) {
							String s = pi.getRegistrationNumber();
							if (uid == null) uid = s;
							else if (!s.equals(uid)) valid = false;
						}
					}
				}
				// Mixed registration numbers discard every certificate, so the result is an empty
				// list, not null.
				if (!valid) {
					cert.clear();
					FehlerLogger.writeFehlerLog(id, "different telematik-IDs found");
				}
				// check if cert list has to be cleaned of ECC certificates, if so, clean it
				if (!includeEccCertificates) {
					FehlerLogger.writeFehlerLogInfo(id, "checking for ECC certs");
					// OID for ECC certificates
					ASN1ObjectIdentifier certPubKeyAlgorithmIdentifier = null;
					ASN1ObjectIdentifier eccPublicKeyId = new ASN1ObjectIdentifier("1.2.840.10045.2.1");
					// create a list for the non-ECC certs
					List<byte[]> rsaCerts = new ArrayList<byte[]>();
					// put only non-ECC certs into the list
					for (byte[] c : cert) {
						// Filtering compares only the subject public key algorithm OID against the
						// EC public key OID, so every non-EC key type is kept.
						Certificate certificate = Certificate.getInstance(c);
						certPubKeyAlgorithmIdentifier = certificate.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm();
						if (!eccPublicKeyId.equals(certPubKeyAlgorithmIdentifier)) {
							FehlerLogger.writeFehlerLogInfo(id, "Non-ECC cert found, add to list");
							rsaCerts.add(c);
						} else
							FehlerLogger.writeFehlerLogInfo(id, "ECC cert found, drop it");
					}
					// replace cert list by list with only non-ECC certs
					cert.clear();
					cert.addAll(rsaCerts);
				}
				// Only non-empty results are cached, so an address with no certificate is looked
				// up in the directory again on every call.
				if (cert.isEmpty()) {
					AblaufLogger.writeAblaufLogDetailed(id, "Certificate for mail address '" + mailaddress + "' not found");
				}
				else {
					Cache.add(cacheKey, cert);
					AblaufLogger.writeAblaufLogDetailed(id, "Certificate for mail address '" + mailaddress + "' found");
				}
				FehlerLogger.writeFehlerLogInfo(id, "got Certificate from VZD");
				return cert;
			}
			catch(Exception exc) {
				FehlerLogger.writeFehlerLog(id, "error in accessing LDAP server", exc);
				// null means a failed lookup, while an empty list means no usable certificate was
				// found.
				return null;
			}
		}
		else {
			AblaufLogger.writeAblaufLogDetailed(id, "Certificate for mail address '" + mailaddress + "' found in cache");
			FehlerLogger.writeFehlerLog(id, "Certificate for mail address found in cache");
			return cert;
		}
	}

}
