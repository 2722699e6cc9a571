// Stand-in for the ORB engine: its properties, connection table and SSL switch; it holds no objects.
package lotus.priv.CORBA.iiop;

import java.util.Properties;

import org.omg.CORBA.OBJECT_NOT_EXIST;

/**
 * The ORB of a client-style application: its state is the ClientStyleProperties made from a properties URL
 * (which is also read for the SSL settings) and updates.
 */
public class ORB
{
    /** Whether a SystemException made from another exception gets it as its cause. */
    public static boolean g_initCause = true;

    private final String propertiesURL;
    private final ClientStyleProperties state;
    /**
     * One table per ORB, made along with it.
     */
    private final ConnectionTable connectionTable = new ConnectionTable();

    public ORB(String propertiesURL, Properties updates)
    {
        this.propertiesURL = propertiesURL;
        // The same URL serves both for the state and, through getSSLPropertiesURL, for the SSL
        // settings.
        this.state = new ClientStyleProperties(propertiesURL, updates);
    }

    public Properties getORBState()
    {
        // Returns the state object itself, not a copy; changes made by callers affect this ORB.
        return state;
    }

    public String getSSLPropertiesURL()
    {
        return propertiesURL;
    }

    public boolean SSLSecurityIsEnabled()
    {
        return state.Type1SSLSecurityIsEnabled();
    }

    public ConnectionTable getConnectionTable()
    {
        return connectionTable;
    }

    /**
     * Invokes the request in on its object; no object lives in this ORB, so none is found.
     */
    public void dispatch(IIOPInputStream in, IIOPOutputStream out) throws ForwardException
    {
        // Every request fails with OBJECT_NOT_EXIST; ForwardException is never thrown here.
        throw new OBJECT_NOT_EXIST();
    }

    /**
     * Answers a locate request; no object lives in this ORB, so none is found.
     */
    public void locate(IIOPInputStream in, IIOPOutputStream out) throws ForwardException
    {
        // Always OBJECT_NOT_EXIST, just like dispatch; no forward is ever given.
        throw new OBJECT_NOT_EXIST();
    }
}
