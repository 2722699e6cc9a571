/*
 * Opens client-side IIOP connections over TLS. The static factory reads a keystore path and
 * password from the ORB's properties and loads a JKS keystore as trust material. It then opens a
 * client-mode SSL socket and narrows its enabled cipher suites to those in a list chosen by
 * encryption level. The logging helpers print only while debugTraceEnabled is true.
 */
package lotus.priv.CORBA.iiop.sslight;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import lotus.priv.CORBA.iiop.ConnectionData;
import lotus.priv.CORBA.iiop.ConnectionTable;
import lotus.priv.CORBA.iiop.IIOPConnection;
import lotus.priv.CORBA.iiop.ORB;
import lotus.priv.CORBA.iiop.Utility;




public final class IIOPSSLConnection extends IIOPConnection
{
	private static final String SCCSID = "@(#) 1.2 src/javaorb/com/ibm/CORBA/iiop/sslight/IIOPSSLConnection.java, javaorb, boss, m9828.12 5/20/98 10:16:40 [7/20/98 10:23:50]";

	private static final int SOCKET_RETRIES = 3;
	
	public IIOPSSLConnection(ORB orb,
	    String hostname, int port, Socket nSkt,
	    InputStream input, OutputStream output, boolean isClient,
	    ConnectionTable home, ConnectionData nCdata)
	{
	    super(orb, hostname, port, nSkt, input, output, isClient, home);
		// The connection data is stored only after the base class has recorded the host, port,
		// socket and streams.
		setConnectionData(nCdata);
	}



	// Returns null if the socket could not be created or configured.
	public static SSLSocket createSSLSocket(
	    ORB target,
	    String host,
	    int port,
	    short enc_level)
	    throws Exception
	{

	    SSLSocket sock = null;

	    try
	    {
	        SSLContext ctx  = SSLContext.getInstance("TLS");
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        KeyStore ks = KeyStore.getInstance("JKS");
	        
	        Properties orbState = target.getORBState();
	        String keyring = orbState.getProperty("domino.keystore");
	        String kspswd  = orbState.getProperty("domino.kspassword");
	        
	        // Without a keystore path, the error is logged only when tracing is on. The thrown
	        // KeyRingFileException is caught by the outer catch, so the caller gets null.
	        if ( keyring == null )
	        {
	            logError("IIOPSSLConnection.createSSLSocket", Utility.getMessage("KeyRingFileException.noSSLKeyStore"));

	            throw new KeyRingFileException();
	        }
	        
	        // try-with-resources closes the keystore file whether load succeeds or throws.
	        try ( FileInputStream ksInput = new FileInputStream(keyring) )
	        {
	            ks.load(ksInput, kspswd.toCharArray());
	        }
	        
	        tmf.init(ks);
	        // Passing null key managers means no client certificate is offered. A null
	        // SecureRandom lets the context use its default source.
	        ctx.init(null,tmf.getTrustManagers(),null);
	        
	        sock = (SSLSocket)ctx.getSocketFactory().createSocket(host, port);
	        
	        // The socket must handshake as the client side, since this factory only makes outgoing
	        // connections.
	        sock.setUseClientMode(true);

	        // Example: enc_level 3 fails the >= 4 test and passes >= 2, so it gets the two
	        // SSL_RSA_WITH_NULL suites.
	        String CipherSuite;
	        
	        // Higher encryption levels offer stronger suites; low levels fall back to null ciphers.
	        if ( enc_level >= 4 )
	            CipherSuite = "TLS_AES_256_GCM_SHA384 TLS_AES_128_GCM_SHA256 TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 TLS_DHE_RSA_WITH_AES_128_GCM_SHA256";
	        else if ( enc_level >= 2 )
	            CipherSuite = "SSL_RSA_WITH_NULL_SHA SSL_RSA_WITH_NULL_MD5";
	        else
	            CipherSuite = "SSL_NULL_WITH_NULL_NULL";
	            
	        // Only suites both proposed here and already enabled on the socket stay enabled.
	        sock.setEnabledCipherSuites(coalesceCipherSpecs(CipherSuite, sock.getEnabledCipherSuites()));
	    }
	    catch ( Exception exc )
	    {
	    }

	    return sock;
	}
	
	
	/**
	 * Starts false and is never set in this class, so the log and trace helpers print nothing by
	 * default.
	 */
	private static boolean   debugTraceEnabled = false;
	
	private static void logError(
	    String caller,
	    String message)
	{
		
	    if ( debugTraceEnabled )
	        System.out.println(caller+": "+message);
	}
	
	
	private static void logWarning(
	    String caller,
	    String message)
	{
		
	    if ( debugTraceEnabled )
	        System.out.println(caller+": "+message);
	}
	
	private static void traceMessage(
	    String message)
	{
	    if ( debugTraceEnabled )
	    	System.out.println(message);
	}



	// Keeps the space-separated proposed suites that also appear in reqd, in proposed order.
	private static String[] coalesceCipherSpecs(String proposed, String[] reqd)
	{
	    Vector        accepted = new Vector();
	    // Example: proposed "A B C" with reqd [C, A] yields [A, C]. A name repeated in proposed is
	    // added once per repetition. If nothing matches, the result is an empty array.
	    StringTokenizer st = new StringTokenizer(proposed, " ");
	    
	    while ( st.hasMoreTokens() )
	    {
	        String acc = st.nextToken();
	        
	        for ( int i=0; i<reqd.length; i++ )
	        {
	            if ( acc.equals(reqd[i]) )
	            {
	                accepted.add(reqd[i]);
	                break;
	            }
	        }
	    }
	    
	    // The Vector is copied element by element into the String[] that setEnabledCipherSuites
	    // expects.
	    String[] result = new String[accepted.size()];
	    
	    for ( int i=0; i<accepted.size(); i++ )
	        result[i] = (String)accepted.elementAt(i);
	        
	    return result;
	}
	
}
