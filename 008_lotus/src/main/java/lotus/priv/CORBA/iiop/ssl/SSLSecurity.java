/*
 * Opens IIOP connections over TLS, based on the SSL tagged component that a target's Profile
 * carries. The constructors and readPropertiesFile fill sslProperties with a trust keystore path
 * and password, and set the debug and test-port switches. createSSLConnection calls
 * createSSLSocket, which decodes the tag through getSSLComponentTagValues, checks its association
 * options, and builds a TLS context with createSSLContext. The socket's enabled suites are then
 * narrowed by modifyCiphersWithAssocOpt. Failures are mostly reported as CORBA INTERNAL, and a
 * socket left with no acceptable suite yields null.
 */
package lotus.priv.CORBA.iiop.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import lotus.priv.CORBA.iiop.CDRInputStream;
import lotus.priv.CORBA.iiop.Connection;
import lotus.priv.CORBA.iiop.IIOPConnection;
import lotus.priv.CORBA.iiop.ORB;
import lotus.priv.CORBA.iiop.Profile;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;

// SSLSecurity - -
// This class contains methods to create SSL sockets and connections
//               based on the SSL component tag of a profile
//               

public class SSLSecurity
{

    /**
     * Tagged-component id that getSSLComponentTagValues asks the profile for; its encapsulated
     * body holds the supports, requires and port values.
     */
    public final static int TAG_SSL_SEC_TRANS = 20;
    /**
     * The first two strings are property keys naming the trust keystore file and its password; the
     * third is a file name looked up under java.home when the ORB properties lack those keys.
     */
    private String CLIENT_KEY_STORE = "domino.keystore";
    private String CLIENT_KEY_STORE_PASSWORD = "domino.kspassword";
    private String CLIENT_CERTS_CONFIG = "dominocertsconfig";
    /**
     * Holds the keystore settings read by createSSLContext; replaced wholesale by
     * readPropertiesFile and setProperties, so callers of getProperties may hold a stale object
     * afterwards.
     */
    private Properties sslProperties = null;
    private String sslPropertiesFile = null;  // Points to the corbaconfig file
    private boolean sslDebug = false;  // To enable debug set in properties file 
    private int sslClientTestPort = 0;  // set in corbaconfig
    private int sslPort = 0;  // set in corbaconfig

    /**
     * Set the sslDebug 
     */
    public void setDebug(boolean debug)
    {
        sslDebug = debug;
    }

    /**
     * Copies only the keystore path and password into a fresh sslProperties, taking them from
     * orbProperties or else from the file under java.home.
     */
    public SSLSecurity(Properties orbProperties)
    {
        sslProperties = new Properties();

        try
        {
            // Both keys must be present in orbProperties; if either is missing, both come from the
            // fallback file, so a half-set pair in orbProperties is ignored.
            if (orbProperties == null || orbProperties.getProperty(CLIENT_KEY_STORE) == null || orbProperties.getProperty(CLIENT_KEY_STORE_PASSWORD) == null)
            {
                // For example, with java.home at /opt/jre this reads /opt/jre followed by the
                // separator and the config file name.
                String fn = System.getProperty("java.home") + File.separator + CLIENT_CERTS_CONFIG;
                Properties props = new Properties();

                props.load(new FileInputStream(fn));
                sslProperties.put(CLIENT_KEY_STORE, props.getProperty(CLIENT_KEY_STORE));
                sslProperties.put(CLIENT_KEY_STORE_PASSWORD, props.getProperty(CLIENT_KEY_STORE_PASSWORD));
            }
            else
            {
                sslProperties.put(CLIENT_KEY_STORE, orbProperties.getProperty(CLIENT_KEY_STORE));
                sslProperties.put(CLIENT_KEY_STORE_PASSWORD, orbProperties.getProperty(CLIENT_KEY_STORE_PASSWORD));
            }

        }
        catch (FileNotFoundException fnf)
        {

            // Load failures are only printed, so sslProperties may stay empty; the problem then
            // shows up later when createSSLContext throws INTERNAL.
            fnf.printStackTrace();
        }
        catch (IOException ioe)
        {

            ioe.printStackTrace();
        }
    }

    public SSLSecurity(ORB orb)
            throws SystemException
    {
        // The keystore entries are loaded first, so that readPropertiesFile can use them as
        // defaults beneath whatever the URL's file supplies.
        this(orb.getORBState());
        try
        {
            readPropertiesFile(orb.getSSLPropertiesURL());
        }
        catch (MalformedURLException e)
        {
            System.out.println(" SSLSecurity.readPropertiesFile - MalformedURLException, URL was " + orb.getSSLPropertiesURL().toString());

            // A bad URL or a read error makes the whole construction fail with a CORBA INTERNAL,
            // after logging to stdout regardless of sslDebug.
            throw new INTERNAL();
        }
        catch (IOException e)
        {
            System.out.println(" SSLSecurity.readPropertiesFile - IOException");

            throw new INTERNAL();
        }
    }

    /**
     * Creates an SSLContext
     */
    public SSLContext createSSLContext()
            throws SystemException
    {
        // Builds a new context on every call by reading the keystore file again, so edits to
        // sslProperties take effect on the next socket.
        KeyStore trustedKS = null;
        SSLContext ctx = null;
        try
        {
            ctx = SSLContext.getInstance("TLS");
            // The JKS store is used only as a trust store, to verify the peer's certificate chain.
            trustedKS = KeyStore.getInstance("JKS");
            String ksFileStr;
            String ksPasswd;
            ksFileStr = sslProperties.getProperty(CLIENT_KEY_STORE);
            ksPasswd = sslProperties.getProperty(CLIENT_KEY_STORE_PASSWORD);

            if (ksFileStr == null)
            {
                if (sslDebug)
                {
                    System.out.println(" SSLSecurity.createSSLContext() - No SSL Key store");
                }
            }
            trustedKS.load(new FileInputStream(ksFileStr), ksPasswd.toCharArray());

            TrustManagerFactory TMFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            TMFactory.init(trustedKS);
            // Null key managers mean this side presents no certificate of its own; null
            // SecureRandom selects the platform default.
            ctx.init(null, TMFactory.getTrustManagers(), null);
        }
        catch (Exception e)
        {
            if (sslDebug)
            {
                System.out.println(" SSLSecurity.createSSLContext() - Fail to create SSLContext ");
            }
            e.printStackTrace();
            // Any failure, such as a missing file, a wrong password or an unsupported algorithm,
            // becomes INTERNAL after its stack trace is printed.
            throw new INTERNAL();
        }
        return ctx;
    }

    /**
     * Create SSLSocket Method.
     */
    public Socket createSSLSocket(Profile loc, boolean isClient)
            throws SystemException
    {
        // Steps run in a fixed order: decode the tag, reject an inconsistent tag, build the
        // context, connect, then filter the suites. An earlier failure stops the later steps.
        SSLSocket sc = null;
        short targetRequires = 0;
        short targetSupports = 0;
        SSLTag sslTag = new SSLTag();

        try
        {
            // Any decode error, including a profile without a usable tag, is turned into INTERNAL
            // below.
            getSSLComponentTagValues(loc, sslTag);
            targetRequires = sslTag.getTargetRequires();
            targetSupports = sslTag.getTargetSupports();
            if (sslDebug)
            {
                System.out.println(" SSLSecurity.createSSLSocket - target_requires " + targetRequires);
                System.out.println("                             - target_supports " + targetSupports);
                System.out.println("                             - ssl port " + sslTag.getSSLPort());
            }
        }
        catch (Exception e)
        {
            if (sslDebug)
            {
                System.out.println(" SSLSecurity.createSSLSocket - Bad or non-exixtant SSL component tag. " + e);
            }
            throw new INTERNAL();
        }
        // The options are compared as plain numbers: requires 4 with supports 2 is rejected, while
        // requires 2 with supports 6 passes.
        if (targetRequires > targetSupports)
        {
            if (sslDebug)
            {
                System.out.println(" SSLSecurity.createSSLSocket - AssociationOption target_requires exceeds target_supports.");
                System.out.println(" SSLSecurity.createSSLSocket - Unable to determine SSL cipher suites to use.");
            }
            throw new INTERNAL();
        }
        SSLContext ctx = null;
        try
        {
            ctx = createSSLContext();
        }
        catch (SystemException e)
        {
            if (sslDebug)
            {
                System.out.println(" SSLSecurity.createSSLSocket - SystemException from createSSLContext() " + e);
            }

            throw e;
        }
        // The host comes from the profile but the port comes from the SSL tag; loc.getPort() is
        // only printed in the debug output.
        String host = loc.getHost();
        int port = sslTag.getSSLPort();

        try
        {
            if (sslDebug)
            {
                System.out.println(" SSLSecurity.createSSLSocket - host " + host + ", sslPort " + sslTag.getSSLPort() + ", client " + isClient + ", port " + loc.getPort());
            }

            if (isClient)
            {
                // The factory socket connects at once, so unreachable or unknown hosts fail here
                // rather than on first write.
                sc = (SSLSocket) ctx.getSocketFactory().createSocket(host, port);
                sc.setUseClientMode(true);
            }
            else
            {
                sc = (SSLSocket) ctx.getSocketFactory().createSocket(host, port);
                sc.setUseClientMode(false);
            }
        }
        catch (SSLException e)
        {
            if (sslDebug)
            {
                System.out.println(" SSLSecurity.createSSLSocket - SSLException from SSLSocket() " + e);
            }
            throw new INTERNAL();
        }
        catch (UnknownHostException e)
        {
            if (sslDebug)
            {
                System.out.println(" SSLSecurity.createSSLSocket - UnknownHostException from SSLSocket() " + e);
            }
            throw new INTERNAL();
        }
        catch (IOException e)
        {
            if (sslDebug)
            {
                System.out.println(" SSLSecurity.createSSLSocket - IOException from SSLSocket() " + e);
            }
            throw new INTERNAL();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new INTERNAL();
        }

        // Keeps only the JVM-enabled suites that the target's required options allow; the result
        // is a space-separated list ending in a space.
        String suitesOK = modifyCiphersWithAssocOpt(targetRequires, sc.getEnabledCipherSuites());

        if (suitesOK.length() > 0)
        {
            // Trimming first drops the trailing space, so split yields no empty suite name.
            sc.setEnabledCipherSuites(suitesOK.trim().split(" "));
            if (sslDebug)
            {
                System.out.println(" SSLSecurity.createSSLSocket - SSLSocket created. Exiting ");
            }

            return sc;  // SSLSocket is returned for use
        }
        if (sslDebug)
        {
            System.out.println(" SSLSecurity.createSSLSocket - Negotiated cipher suite does not meet minimum security requirements. ");
            System.out.println(" SSLSecurity.createSSLSocket - SSLSocket not created. ");
        }
        try
        {
            sc.close();
        }
        catch (Exception e)
        {

        }
        // A connected socket whose suites all fail the filter is closed and null is returned;
        // createSSLConnection then returns null as well.
        return null;
    }

    /**
     * Create SSLSocket Method.
     */
    public Socket createSSLSocket(Profile loc, boolean isClient, Socket connectedSocket, SSLContext preCreatedContext)
            throws SystemException
    {
        // Same checks and filtering as the two-argument form, but the caller may pass an already
        // connected socket and a reusable SSLContext, avoiding a new connection and a keystore
        // reload.
        SSLSocket sc = null;
        short targetRequires = 0;
        SSLTag sslTag = new SSLTag();

        try
        {
            getSSLComponentTagValues(loc, sslTag);
        }
        catch (Exception e)
        {
            if (sslDebug)
            {
                System.out.println(" SSLSecurity.createSSLSocket - Bad or non-exixtant SSL component tag. " + e);
            }
            throw new INTERNAL();
        }

        targetRequires = sslTag.getTargetRequires();

        if (targetRequires > sslTag.getTargetSupports())
        {
            if (sslDebug)
            {
                System.out.println(" SSLSecurity.createSSLSocket - AssociationOption target_requires exceeds target_supports.");
                System.out.println(" SSLSecurity.createSSLSocket - Unable to determine SSL cipher suites to use.");
            }
            throw new INTERNAL();
        }

        SSLContext ctx;

        // Without a supplied context, a fresh one is built from sslProperties exactly as
        // createSSLContext does.
        if (preCreatedContext == null)
        {
            try
            {
                ctx = createSSLContext();
            }
            catch (SystemException e)
            {
                if (sslDebug)
                {
                    System.out.println(" SSLSecurity.createSSLSocket - SystemException from createSSLContext() " + e);
                }

                throw e;
            }
        }
        else
        {
            ctx = preCreatedContext;
        }

        // A supplied socket must already be an SSLSocket or the cast throws ClassCastException;
        // only its client or server mode is set here.
        if (connectedSocket != null)
        {
            if (sslDebug)
            {
                System.out.println(" SSLSecurity.createSSLSocket - socket " + connectedSocket + ", client " + isClient);
            }

            if (isClient)
            {
                sc = (SSLSocket) connectedSocket;
                sc.setUseClientMode(true);
            }
            else
            {
                sc = (SSLSocket) connectedSocket;
                sc.setUseClientMode(false);
            }
        }
        else
        {
            String host = loc.getHost();
            int port = sslTag.getSSLPort();

            if (sslDebug)
            {
                System.out.println(" SSLSecurity.createSSLSocket - host " + host + ", sslPort " + sslTag.getSSLPort() + ", client " + isClient + ", port " + loc.getPort());
            }

            try
            {
                if (isClient)
                {
                    sc = (SSLSocket) ctx.getSocketFactory().createSocket(host, port);
                    sc.setUseClientMode(true);
                }
                else
                {
                    sc = (SSLSocket) ctx.getSocketFactory().createSocket(host, port);
                    sc.setUseClientMode(false);
                }
            }
            catch (SSLException e)
            {
                if (sslDebug)
                {
                    System.out.println(" SSLSecurity.createSSLSocket - SSLException from SSLSocket() " + e);
                }
                throw new INTERNAL();
            }
            catch (UnknownHostException e)
            {
                if (sslDebug)
                {
                    System.out.println(" SSLSecurity.createSSLSocket - UnknownHostException from SSLSocket() " + e);
                }
                throw new INTERNAL();
            }
            catch (IOException e)
            {
                if (sslDebug)
                {
                    System.out.println(" SSLSecurity.createSSLSocket - IOException from SSLSocket() " + e);
                }
                throw new INTERNAL();
            }
        }

        // Filtering applies to the supplied socket too, so it may be closed and null returned if
        // its enabled suites fail the required options.
        String suitesOK = modifyCiphersWithAssocOpt(targetRequires, sc.getEnabledCipherSuites());

        if (suitesOK.length() > 0)
        {
            sc.setEnabledCipherSuites(suitesOK.trim().split(" "));
            if (sslDebug)
            {
                System.out.println(" SSLSecurity.createSSLSocket - SSLSocket created. Exiting ");
            }

            return sc;  // SSLSocket is returned for use
        }
        if (sslDebug)
        {
            System.out.println(" SSLSecurity.createSSLSocket - Negotiated cipher suite does not meet minimum security requirements. ");
            System.out.println(" SSLSecurity.createSSLSocket - SSLSocket not created. ");
        }
        try
        {
            sc.close();
        }
        catch (Exception e)
        {

        }
        return null;
    }

    /** 
     *  Creates a client-mode SSLSocket to "host[:port]", using port 443
     *  when no valid port is given.
     */
    public Socket createSSLSocket(String host, String cipherSuites[])
            throws IOException, UnknownHostException, ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // Example: "h:9443" connects to host h on port 9443; "h" alone connects to h on 443.
        Socket newSSLSocket = null;
        int port = 443;
        SSLContext ctx = null;
        SSLSocket sc = null;

        int colonIndex = host.indexOf(':');

        if (colonIndex == -1)
        {
            // Do nothing - default SSL port already set
        }
        else
        {
            try
            {
                // The port is parsed before host is cut, so a parse failure leaves host unchanged
                // and falls back to 443.
                port = Integer.parseInt(host.substring(colonIndex + 1));
                host = host.substring(0, colonIndex);
                if (sslDebug)
                {
                    System.out.println(" SSLSecurity: set host to " + host);
                    System.out.println(" SSLSecurity: set SSL port to " + port);
                }
            }
            catch (NumberFormatException e)
            {
                if (sslDebug)
                {
                    System.out.println(" SSLSecurity: Error converting " + host);
                }
                port = 443; // set default value after error
            }
        }

        // Context errors surface as INTERNAL; socket errors propagate as the declared IOException
        // types, and the socket is always in client mode.
        ctx = createSSLContext();
        sc = (SSLSocket) (ctx.getSocketFactory().createSocket(host, port));
        sc.setUseClientMode(true);
        newSSLSocket = sc;
        return newSSLSocket;
    }

    /**
     * SSLSecurity.createSSLConnection creates a SSL connection
     * @param orb - the ORB that will "own" the connection
     * @param loc - the profile of the target
     * @param isClient - whether the socket is used in client mode
     * 
     * @return New Connection if all went well
     *         null if configuration not using SSL
     */
    public Connection createSSLConnection(ORB orb, Profile loc, boolean isClient)
            throws SystemException
    {
        // Returns a new IIOPConnection over TLS, or null when the ORB has SSL disabled or the
        // socket's suites all fail the target's requirements.
        Socket sslSocket = null;
        Connection conn = null;

        // When SSL is off, the method returns early without touching the profile, so a non-SSL
        // target costs nothing here.
        if (orb.SSLSecurityIsEnabled() == false)
        {
            if (sslDebug)
            {
                System.out.println(" SSLSecurity.createSSLConnection. Configuration not using SSL. Exiting ");
            }

            return null;
        }
        if (sslDebug)
        {
            System.out.println(" SSLSecurity.createSSLConnection. Configuration using SSL ");
        }

        try
        {
            // A null socket means no acceptable suite; conn then stays null and is returned
            // without an exception.
            sslSocket = createSSLSocket(loc, isClient);
            if (sslSocket != null)
            {
                // The port recorded is the socket's remote port, which is the tag's SSL port
                // rather than the profile's plain port.
                conn = new IIOPConnection(orb, loc.getHost(), sslSocket.getPort(), (Socket) sslSocket, sslSocket.getInputStream(), sslSocket.getOutputStream(), isClient, orb.getConnectionTable());
            }
        }
        catch (Exception e)
        {
            if (sslDebug)
            {
                System.out.println("            .createSSLConnection - Unable to create IIOPConnection with SSLSocket.");
            }
            try
            {
                if (sslSocket != null)
                {
                    sslSocket.close();
                }
            }
            catch (Exception e1)
            {
            }

            // Every failure, including the INTERNAL thrown by createSSLSocket, ends here as a new
            // INTERNAL after a best-effort close of the socket.
            throw new INTERNAL();
        }
        return conn;
    }

    /**
     *    Reads the SSL corbaconfig from the given URL.
     */

    protected void readPropertiesFile(String sslPropURL)
            throws java.net.MalformedURLException, java.io.IOException
    {
        // The URL overload records the URL's string form first; this line then records the
        // caller's original string, which getPropertiesFile returns.
        readPropertiesFile(new URL(sslPropURL));
        sslPropertiesFile = sslPropURL;
    }

    protected void readPropertiesFile(URL sslPropURL)
            throws java.net.MalformedURLException, java.io.IOException
    {
        Properties newProperties;

        // Throws on a malformed URL or a failed read before sslProperties is touched, so the old
        // settings survive a failed reload.
        InputStream is = sslPropURL.openStream();
        // current properties serve as defaults for the loaded ones
        newProperties = new Properties(sslProperties);
        newProperties.load(is);
        is.close();

        // process property settings
        String debugS = newProperties.getProperty("lotus.priv.CORBA.SSLDebug");

        // The mere presence of the SSLDebug key turns debug on, whatever its value, and debug is
        // never turned off here.
        if (debugS != null)
        {
            sslDebug = true;

            // The client test port is honoured only alongside debug; a non-numeric value is
            // silently ignored and the old port is kept.
            String sslClientTestPortS = newProperties.getProperty("lotus.priv.CORBA.SSLClientTestPort");

            if (sslClientTestPortS != null)
            {
                try
                {
                    sslClientTestPort = new Integer(sslClientTestPortS).intValue();
                }
                catch (Exception e)
                {
                }
            }
        }

        // A non-numeric SSLPort keeps the previous sslPort, and only reports the error when debug
        // has been enabled above.
        String sslPortS = newProperties.getProperty("lotus.priv.CORBA.SSLPort");

        if (sslPortS != null)
        {
            try
            {
                sslPort = new Integer(sslPortS).intValue();
            }
            catch (NumberFormatException nfe)
            {
                if (sslDebug)
                {
                    System.out.println("SSLSecurity.readPropertiesFile - NumberFormatException on sslPort");
                }
            }
        }
        // Swapping in the new set only now means the keystore entries still resolve through the
        // old set as defaults.
        sslProperties = newProperties;
        sslPropertiesFile = sslPropURL.toString();
    }

    /**
     * SSLSecurity.getSSLComponentTagValues.  Gets the 3 values in the SSL component tag
     * (target supports, target requires and port) and stores them in sslTag.
     * In debug mode with a client test port set, fixed test values are used instead.
     */
    public void getSSLComponentTagValues(Profile loc, SSLTag sslTag)
    			throws IOException
    {
        // Fills sslTag in place, so the caller supplies an empty SSLTag and reads the values back
        // after the call.
        byte[] sslTaggedComponent;

        // When debug and the test port are both set, the profile is never read: supports and
        // requires become 4 and the port becomes sslClientTestPort, and modifyCiphersWithAssocOpt
        // then keeps every enabled suite.
        if (sslDebug)
        {
            if (sslClientTestPort != 0)
            {
                sslTag.setTargetSupports((short) 4);
                sslTag.setTargetRequires((short) 4);

                sslTag.setSSLPort(sslClientTestPort);

                return;
            }
        }

        // The component's bytes form a CDR encapsulation whose first byte gives the byte order of
        // the values after it.
        sslTaggedComponent = loc.getTaggedComponent(TAG_SSL_SEC_TRANS);

        try
        {
            CDRInputStream cdrIn = new CDRInputStream(null, sslTaggedComponent, sslTaggedComponent.length);

            // The endian flag must be consumed before the reads so that the three shorts decode in
            // the encoder's byte order; they are read in the order supports, requires, port.
            cdrIn.consumeEndian();
            sslTag.setTargetSupports(cdrIn.read_short());
            sslTag.setTargetRequires(cdrIn.read_short());
            sslTag.setSSLPort(cdrIn.read_short());
        }
        catch (SystemException e)
        {
            if (sslDebug)
            {
                System.out.println("SSLSecurity.getSSLComponentTagValues - Exception while reading SSL component tag");
            }

            // CORBA system exceptions are rethrown after logging; other exceptions from decoding
            // reach the caller unchanged, and every caller shown wraps them.
            throw e;
        }

        return;
    }

    /**
     * SSLSecurity.getSSLPort.  Returns the port from the SSL component tag,
     * or 0 if the tag cannot be read.
     */

    public int getSSLPort(Profile loc)
    {
        // Any failure reading the tag, including an absent one, is reported as port 0 instead of
        // an exception.
        SSLTag sslTag = new SSLTag();

        try
        {
            getSSLComponentTagValues(loc, sslTag);
            return sslTag.getSSLPort();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * modifyCiphersWithAssocOpt.  Compares values from the SSL component tag
     *    against the cipher suites provided by the JVM. 
     * @param targetRequires  association option bits (1, 2, 4)
     * @param cipherSuitesFromJVM  
     * @return String containing single space delimited list if any ciphers
     * were accepted
     *    otherwise, a 0 length string
     */

    public String modifyCiphersWithAssocOpt(short targetRequires, String[] cipherSuitesFromJVM)
    {
        // Each suite is tested against the bits in turn, and the first branch that matches appends
        // it once, so no suite is added twice.
        StringBuffer buf = new StringBuffer();
        String aCipher;

        for (int i = 0; i < cipherSuitesFromJVM.length; i++)
        {
            aCipher = cipherSuitesFromJVM[i];

            // Example with requires 2: "SSL_RSA_WITH_NULL_MD5" matches the second test and is
            // kept, while "TLS_RSA_WITH_AES_128_CBC_SHA" matches none and is dropped. With bit 4
            // set, every suite is kept.
            if ((targetRequires & 1) != 0 && aCipher.indexOf("WITH_NULL_NULL") != -1)
            {
                buf.append(aCipher);
                buf.append(" ");
            }
            else if ((targetRequires & 2) != 0 && aCipher.indexOf("WITH_NULL") != -1)
            {
                buf.append(aCipher);
                buf.append(" ");
            }
            else if ((targetRequires & 4) != 0)
            {
                buf.append(aCipher);
                buf.append(" ");
            }
        }
        return buf.toString();
    }

    /**
     * Adds or overrides one setting in the current set, which createSSLContext will see on its
     * next call.
     */
    public void addProperty(String key, String value)
    {
        sslProperties.setProperty(key, value);
    }

    /**
     * A null argument is ignored, so sslProperties keeps its previous set instead of becoming
     * null.
     */
    public void setProperties(Properties props)
    {
        if (props != null)
        {
            sslProperties = props;
        }
    }

    /**
     * Returns the live object rather than a copy, so changes made by the caller affect later
     * contexts.
     */
    public Properties getProperties()
    {
        return sslProperties;
    }

    /**
     * Set path and filename of props file 
     */
    public void setPropertiesFile(String fileName)
            throws SystemException
    {
        // Reads the argument as a URL string, so a plain path needs a scheme such as "file:".
        // Failures become INTERNAL and leave the earlier settings in place.
        try
        {
            readPropertiesFile(fileName);
        }
        catch (MalformedURLException e)
        {
            if (sslDebug)
            {
                System.out.println(" SSLSecurity.setPropertiesFile - MalformedURLException, URL was " + fileName);
            }

            throw new INTERNAL();
        }
        catch (IOException e)
        {
            if (sslDebug)
            {
                System.out.println(" SSLSecurity.setPropertiesFile - IOException");
            }

            throw new INTERNAL();
        }
    }

    /**
     * Null until a properties URL has been read successfully by one of the readPropertiesFile
     * overloads.
     */
    public String getPropertiesFile()
    {
        return sslPropertiesFile;
    }
}
