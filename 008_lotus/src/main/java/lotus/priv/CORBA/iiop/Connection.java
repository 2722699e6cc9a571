package lotus.priv.CORBA.iiop;

import java.io.InputStream;

/**
 * A connection of the ORB to a peer, over which GIOP messages travel.
 */
public abstract class Connection
{
    protected static boolean debug = false;
    protected ORB orb;
    protected ConnectionTable connectionTable;
    /**
     * Milliseconds of the last use, set by ConnectionTable.stampTime.
     */
    protected long timeStamp;

    /**
     * The stream that the peer's messages are read from.
     */
    public abstract InputStream getInputStream();

    protected void dprint(String message)
    {
        // Prints unconditionally; the debug flag is not consulted here.
        System.out.println(message);
    }
}
