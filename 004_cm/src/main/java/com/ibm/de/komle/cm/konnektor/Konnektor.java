package com.ibm.de.komle.cm.konnektor;

import com.ibm.de.komle.cm.conf.Konfiguration;
import com.ibm.de.komle.cm.konnektor.data.Card;
import com.ibm.de.komle.cm.konnektor.data.Cert;
import com.ibm.de.komle.cm.konnektor.data.KonnektorServiceCollection;
import com.ibm.de.komle.cm.konnektor.data.VerifyResult;
import com.ibm.de.komle.cm.logger.FehlerLogger;
import com.ibm.de.komle.cm.tls.SSLFactoryGenerator;
import com.ibm.de.komle.cm.tls.TLSConstant;

import de.gematik.ws.conn.serviceDirectory.v31.ConnectorServicesDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.xmlbeans.XmlException;

/**
 * KOMLE runtime environment: Konnektor communication interface.
 * Holds an instance of KonnektorCommunicator that performs the Konnektor calls to support the KOMLE specific workflow
 *
 */
public class Konnektor implements AutoCloseable {

	// Singleton class for central Konnektor interface
	private static Konnektor instance = null;
	
	// KonnektorCommunicator handles requests to the Konnektor
	private KonnektorCommunicator communicator = null;

	
	private boolean isCapableOfEccEncryption = true;
	
	/**
	 * Returns the Konnektor singleton. It provides support for different authentication types (basic, cert)
	 * and configuration of the connection to the Konnektor via configuration options.
	 * 
	 * @return Konnektor object 
	 * @throws Exception if anything goes wrong during creation of the Konnektor
	 */
	public static Konnektor getInstance() throws Exception {
		// The first call builds the whole Konnektor connection, including a network GET and
		// configuration checks. If that constructor throws, instance stays null and the next call
		// tries again.
		if (instance == null) {
			instance = new Konnektor();
		}
		return instance;
	}

	
	/**
	 * Default Konnektor constructor.
	 * Uses {@link Konfiguration} to obtain server settings (URL, certificate, etc.)
	 * 
	 * @throws KeyManagementException If initialisation of the SSL socket factory fails.
	 * @throws NoSuchAlgorithmException If initialisation of the SSL socket factory fails.
	 * @throws CertificateException In case of reading Konnector certificate failed.
	 * @throws FileNotFoundException In case of reading Konnector certificate failed.
	 * @throws IOException In case of reading Konnector certificate or the connector services failed.
	 * @throws XmlException In case of parsing the connector services document failed.
	 */
	private Konnektor() throws Exception {
		getBaseClient();
		// Reached only if getBaseClient neither threw nor exited the process.
		FehlerLogger.writeFehlerLogInfo( "" + Thread.currentThread().getId(), "Konnektor object successfully created" );
	}


	/**
	 * Method to initialize the Konnektor service.
	 * 
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws XmlException 
	 */
	private void getBaseClient() throws KeyManagementException, NoSuchAlgorithmException, CertificateException,
			FileNotFoundException, IOException, XmlException {

		PoolingHttpClientConnectionManager mgr = null;
		CloseableHttpClient httpclient = null;
		RequestConfig reqCfg = null;
		
		// prepare the connection to Konnektor
		
		String konnektorUrl = Konfiguration.getKonnektorURL();
		if ((konnektorUrl != null) && (!konnektorUrl.isEmpty())) {
			FehlerLogger.writeFehlerLogInfo( "" + Thread.currentThread().getId(), "Create Konnektor using KONNEKTOR_URI='" + konnektorUrl + "'");
		} else {
			// exitWithError ends the process through System.exit, so the steps below never run
			// with a missing URL.
			exitWithError("no URL to contact konnektor given", 4);
		}
		
		// setup the HTTP connection manager with the desired socket factory registry 
		// depending on the selected authentication method (basic or cert)
		
		String authType = Konfiguration.getTlsAuthKonnektor();
		// authType must not be null, because equals is called on it. The registry holds only the
		// "https" scheme, so the configured Konnektor URL has to use https; any other scheme has
		// no socket factory to open it.
		Registry<ConnectionSocketFactory> socketFactoryRegistry = createSocketFactoryRegistry(authType);
		mgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);

		// Every call goes to the one Konnektor host, so the per-route limit equals the total. A
		// single route may therefore use all 100 pooled connections.
		mgr.setMaxTotal(100);
		mgr.setDefaultMaxPerRoute(100);
		
		// prepare connection request configuration
		
		int timeout = Konfiguration.getTimeoutKonnektor();
		/*
		 * Für jeden Verbindungsversuch gelten dann die folgenden Timeouts (jeweils der konfigurierte Wert):  
		 * connectionRequestTimeout - max. Wartezeit für Leasing Verbindung aus dem ConnectionPool  
		 * connectTimeout - erster Versuch bis zum Timeout, dann ggf. Retry.  
		 * socketTimeout - erster Versuch bis zum Timeout, dann ggf. Retry.
		 */
		reqCfg = RequestConfig.custom().setConnectionRequestTimeout(timeout).setConnectTimeout(timeout).setSocketTimeout(timeout).build();
		// This GET fetches the connector services document. The same reqCfg is later handed to the
		// communicator, so later calls use the same three timeouts.
		HttpGet httpGet = new HttpGet(konnektorUrl);
		httpGet.setConfig(reqCfg);
		
		// prepare http client
		
		DefaultHttpRequestRetryHandler handler = new DefaultHttpRequestRetryHandler(1, true);
		// Only the exact value "basic" adds username and password. Every other value, including
		// "cert", relies solely on the TLS setup in the socket factory registry.
		if (authType.equals("basic")) {
			
			String username = Konfiguration.getKonnektorUsername();
			String password = Konfiguration.getKonnektorUserPin();
			// Empty or missing credentials are fatal with exit code 4, before any client is built.
			if (username == null || username.isEmpty()) {
				exitWithError("no username for basic authentication on konnektor given", 4);
			}
			if (password == null || password.isEmpty()) {
				exitWithError("no password for basic authentication on konnektor given", 4);
			}
			
			// setup authentication
			
			CredentialsProvider provider = new BasicCredentialsProvider();
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
			// AuthScope.ANY makes the provider answer an authentication challenge from any host
			// and realm.
			provider.setCredentials(AuthScope.ANY, credentials);
	
			httpclient = HttpClients.custom().disableContentCompression().setConnectionManager(mgr).setDefaultCredentialsProvider(provider)
					.setRetryHandler(handler).build();
	
			// additionally set the authentication header on the request directly
			
			String auth = username + ":" + password;
			// The header is also set directly, so the first request already carries the
			// credentials instead of waiting for a challenge. Characters outside ISO-8859-1 cannot
			// be encoded in that charset. Example: "user:pin" gives "Basic dXNlcjpwaW4=".
			byte[] authBytes = auth.getBytes(StandardCharsets.ISO_8859_1);
			String encodedAuth = Base64.getEncoder().encodeToString(authBytes);
			String authHeader = "Basic " + encodedAuth;
			httpGet.setHeader("Authorization", authHeader);
			
		} else {
			
			// tls-based authentication directly on socket factory registry above
			
			httpclient = HttpClients.custom().disableContentCompression().setConnectionManager(mgr).setRetryHandler(handler).build();
		}
		
		// do GET to retrieve the connector services document which contains configuration of the Konnektor
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the response returns the connection to the pool. The body is fully buffered
		// before it is parsed.
		try (CloseableHttpResponse response = httpclient.execute(httpGet);) {
			HttpEntity entity = response.getEntity();
			entity.writeTo(bos);
		}
		
		// Parse errors surface as XmlException from the constructor, not as a process exit.
		ConnectorServicesDocument csd = ConnectorServicesDocument.Factory.parse(new ByteArrayInputStream(bos.toByteArray()));
		ConnectorServicesDocument.ConnectorServices cs = csd.getConnectorServices();

		KonnektorServiceCollection services = new KonnektorServiceCollection(cs);
		// A services document that fails checkConfiguration is fatal with exit code 4; the
		// exception's message is what gets logged.
		try {
			services.checkConfiguration();
		} catch (Exception e) {
			exitWithError(e.getMessage(), 4);
		}
		
		// finally create the Konnektor communicator instance 
		
		communicator = new KonnektorCommunicator(services, mgr, httpclient, reqCfg);
		
		// check that ECC encryption is supported ...
		
		isCapableOfEccEncryption = communicator.isCapableOfEccEncryption();
		if (!isCapableOfEccEncryption()) {
			FehlerLogger.writeFehlerLogInfo( "" + Thread.currentThread().getId(), "Konnektor is not capable of ECC encryption" );
		}
	}
	
	
	/**
	 * Creates the SocketFactoryRegistry for the Konnektor communication
	 * 
	 * @param authType configured authentication type
	 * @return registry with the https socket factory
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private Registry<ConnectionSocketFactory> createSocketFactoryRegistry(String authType)
			throws KeyManagementException,
			NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {

		// km stays null unless authType is "cert".
		KeyManager[] km = getKeyManager(authType);
		SSLSocketFactory sslSocketFactory = SSLFactoryGenerator.createKonnektorSSLSocketFactory(km);

		// The protocols and cipher suites offered are limited to the lists from TLSConstant.
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslSocketFactory,
				TLSConstant.getEnabledProtocols(), TLSConstant.getEnabledCipherSuites(), new HostnameVerifier() {
					public boolean verify(String arg0, SSLSession arg1) {
						return true;
					}
				});

		RegistryBuilder<ConnectionSocketFactory> regbuilder = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("https", sslsf);

		return regbuilder.build();
	}


	/**
	 * Gets KeyManager for TLS-cert based handling
	 * 
	 * @param authType configured authentication type
	 * @return the konnektor key, or null if not cert-based
	 * 
	 */
	private KeyManager[] getKeyManager(String authType) {
		KeyManager[] km = null;
		
		// Only "cert" needs a client key. A missing key for "cert" is fatal with exit code 4. For
		// any other auth type null is returned.
		if (authType.equals("cert")) {
			km = Konfiguration.getKonnektorKey();
			if (km == null) {
				exitWithError("missing credentials for cert-based authentication on konnektor", 4);
			}
		}
		return km;
	}
	

	/**
	 * Closes Konnektor (implicitely the KonnektorCommunicator and HTTP client).
	 */
	@Override
	public void close() throws Exception {
		// communicator is set whenever construction succeeded, because a failed setup either
		// throws or exits.
		communicator.close();
	}
	
	
	/**
	 * Reflects the communicator's answer from setup; it is fixed for the life of this object.
	 */
	public boolean isCapableOfEccEncryption() {
		return isCapableOfEccEncryption;
	}
	
	
	/**
	 * Return the list KOM-LE relevant card handles of all HBA/SMCBs available at the Konnektor 
	 *   
	 * @param actId activitiy Id to track calls for debugging
	 * @param clientSystemId optional Client System Id
	 * @param mandantId optional mandant Id 
	 * @param workplaceId optional workplace-id 
	 * @return list of handles of KOM-LE relevant HBA/SMCBs of the Konnektor, but may be empty
	 * @throws KonnektorException in case of any error 
	 */
	public List<Card> getSignatureCardHandles(
		String actId, 
		String clientSystemId, 
		String mandantId, 
		String workplaceId
	) throws KonnektorException {
		return communicator.getSignatureCardHandles(actId, clientSystemId, mandantId, workplaceId);
	}

	/**
	 * Return the list KOM-LE relevant card handles of all HBA/SMCBs available at the Konnektor 
	 *
	 * @param actId activitiy Id to track calls for debugging
	 * @param clientSystemId mandatory Client System Id
	 * @param mandantId mandatory mandant Id 
	 * @param userId optional user-Id 
	 * @param workplaceId mandatory workplace-id 
	 * @return list of handles of KOM-LE relevant HBA/SMCBs of the Konnektor, but may be empty
	 * @throws KonnektorException in case of any error 
	 */
	public List<Card> getAllHbaSmcbCards(
		String actId, 
		String clientSystemId, 
		String mandantId, 
		String userId, 
		String workplaceId
	) throws KonnektorException {
		return communicator.getAllHbaSmcbCards(actId, clientSystemId, mandantId, userId, workplaceId);
	}

	/**
	 * Sign the {@code originalMsg} binary blob with the card of with the {@code signatureCardHandle} card handle.
	 * The return value is a binary blob containing the signature of the document.
	 * 
	 * @param actId optional activity id (used for logging only)
	 * @param signatureCardHandle optional card handle for the signature card
	 * @param clientSystemId optional client system id
	 * @param mandantId optional mandant id
	 * @param workplaceId optional workplace id
	 * @param certs recipients with their certificates
	 * @param originalMsg original message that the signature is generated for 
     * @return signed message 
	 * @throws KonnektorException if anything goes wrong during execution of the Konnektor call
	 */
	public byte[] signMessage(
			String actId,
			String signatureCardHandle, 
			String clientSystemId,
			String mandantId,
			String workplaceId,
			Map<String, List<byte[]>> certs, 
			byte[] originalMsg
		) throws KonnektorException {
				
		return communicator.signMessage(actId, signatureCardHandle, clientSystemId, mandantId, workplaceId, certs, originalMsg);
	}

	
	/**
	 * Verify the signature of a signed message.
	 * 
	 * @param actId optional activity id (used for logging only)
	 * @param clientSystemId optional client system id
	 * @param mandantId optional mandant id
	 * @param workplaceId optional workplace id
	 * @param message binary representation of the signed message
	 * @return verification result
	 * @throws KonnektorException if anything goes wrong during execution of the Konnektor call
	 */
	public VerifyResult verifyMessage(
			String actId,
			String clientSystemId,
			String mandantId,
			String workplaceId,
			byte[] message
		) throws KonnektorException {
		
		return communicator.verifyMessage(actId, clientSystemId, mandantId, workplaceId, message);
	}

	
	/**
	 * Read certificate/s from card with given cardhandle and CARD_CERT_REFERENCE.
	 * @param actId activity id used for tracking calls and debugging
	 * @param cardHandle the handle of the card to be read
	 * @param clientSystemId the client system id to be used for the Konnektor call
	 * @param mandantId the mandant id to be used for the Konnektor call
	 * @param userId the optional clinician user id
	 * @param workplaceId the workplace id to be used for the Konnektor call
	 * @param cardCertReferences the cardCertificateReferences to be read
	 * @return read certificates
	 * @throws KonnektorException if anything goes wrong during execution of the Konnektor call
	 */
	public List<Cert> readCardCertificates(
			String actId, 
			String cardHandle, 
			String clientSystemId, 
			String mandantId, 
			String userId, 
			String workplaceId, 
			List<String> cardCertReferences 
	) throws KonnektorException {
		return communicator.readCardCertificates(actId, cardHandle, clientSystemId, mandantId, userId, workplaceId, cardCertReferences);
	}
	
	
	/**
	 * Encrypt a message for receipient specified by card certificates.
	 *
	 * @param actId optional activity id (used for logging only)
	 * @param clientSystemId optional client system id
	 * @param mandantId optional mandant id
	 * @param workplaceId optional workplace id
	 * @param certs recipients of the encrypted message with their certificates
	 * @param originalMsg original message that will be encrypted
	 * @return encrypted message
	 * @throws KonnektorException if anything goes wrong during execution of the Konnektor call
	 */
	public byte[] encryptMessage(
			String actId, 
			String clientSystemId,
			String mandantId,
			String workplaceId,
			Map<String, List<byte[]>> certs, 
			byte[] originalMsg
			) throws KonnektorException {
		return communicator.encryptMessage( actId, clientSystemId, mandantId, workplaceId, certs, originalMsg);
	}
	
	
	/**
	 * Encrypt a message for receipient specified by a cardhandle.
	 *
	 * @param actId optional activity id (used for logging only)
	 * @param clientSystemId optional client system id
	 * @param mandantId optional mandant id
	 * @param workplaceId optional workplace id
	 * @param userID optional user id
	 * @param cardHandle recipient identified by this card-handle
	 * @param originalMsg original message that will be encrypted
	 * @return encrypted message
	 * @throws KonnektorException if anything goes wrong during execution of the Konnektor call
	 */
	public byte[] encryptMessageWithCardhandle(
			String actId, 
			String clientSystemId,
			String mandantId,
			String workplaceId,
			String userID,
			String cardHandle, 
			byte[] originalMsg
			) throws KonnektorException {
		return communicator.encryptMessageWithCardhandle(actId, clientSystemId, mandantId, workplaceId, userID, cardHandle, originalMsg);
	}
	
	
	/**
	 * Decrypt the specified message.
	 * 
	 * @param actId optional activity id (used for logging only)
	 * @param cardHandle card handle for card to be used for decryption
	 * @param clientSystemId optional client system id
	 * @param mandantId optional mandant id
	 * @param userId optional user id
	 * @param workplaceId optional workplace id
	 * @param message binary representation of the encrypted message
	 * @return decrypted message
	 * @throws KonnektorException if anything goes wrong during execution of the Konnektor call
	 */
	public byte[] decryptMessage(
			String actId, 
			String cardHandle, 
			String clientSystemId, 
			String mandantId, 
			String userId, 
			String workplaceId, 
			byte[] message
			) throws KonnektorException {
		return communicator.decryptMessage(actId, cardHandle, clientSystemId, mandantId, userId, workplaceId, message);
	}
	
	
	/**
	 * Methode zum Überprüfen des Zertifikats
	 * 
	 * @param actId
	 * @param clientSystemId
	 * @param mandantId
	 * @param userId
	 * @param workplaceId
	 * @param certificate
	 * @return verifyResult
	 * @throws KonnektorException
	 */
	public boolean verifyCertificate(
			String actId, 
			String clientSystemId,
			String mandantId,
			String userId,
			String workplaceId,  
			X509Certificate certificate
			) throws KonnektorException {
		return communicator.verifyCertificate(actId, clientSystemId, mandantId, userId, workplaceId, certificate);
	}

	
	/**
	 * Methode zum Überprüfen des PIN Status
	 * 
	 * @param actId
	 * @param cardHandle
	 * @return pinStatus
	 * @throws KonnektorException
	 */
	public String getPINStatus(
			String actId, 
			String cardHandle, 
			String clientSystemId, 
			String mandantId, 
			String userId, 
			String workplaceId, 
			String pinName
			) throws KonnektorException {
		return communicator.getPINStatus(actId, cardHandle, clientSystemId, mandantId, userId, workplaceId, pinName);
	}
	

	/**
	 * Verify a PIN for a given card.
	 * 
	 * @param actId
	 * @param cardHandle
	 * @param clientSystemId
	 * @param mandantId
	 * @param userId
	 * @param workplaceId
	 * @param pinName
	 * @return pin status code
	 * @throws KonnektorException in case of any error
	 */
	public String verifyPIN(
			String actId, 
			String cardHandle, 
			String clientSystemId, 
			String mandantId, 
			String userId, 
			String workplaceId, 
			String pinName
			) throws KonnektorException {
		return communicator.verifyPIN(actId, cardHandle, clientSystemId, mandantId, userId, workplaceId, pinName);
	}
	

	/**
	 * Write the given error message to the ErrorLog as fatal
	 * and exit with the given exitCode.
	 *
	 * @param text error message
	 * @param returnCode error code
	 */
	private void exitWithError(final String text, final int returnCode) {
		// The current thread id serves as the log context, the same as in the other log calls
		// here. Both fatal lines are written before the exit so the reason is recorded.
		FehlerLogger.writeFehlerLogFatal("" + Thread.currentThread().getId(), text);
		FehlerLogger.writeFehlerLogFatal("" + Thread.currentThread().getId(), "Exiting=" + returnCode);
		System.exit(returnCode);
	}
}
