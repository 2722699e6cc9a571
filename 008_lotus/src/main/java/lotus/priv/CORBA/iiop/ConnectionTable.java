package lotus.priv.CORBA.iiop;

/**
 * The ORB's table of connections: it stamps each with the time it was last used.
 */
public class ConnectionTable
{
    public void stampTime(Connection c)
    {
        // Wall-clock milliseconds, so a change of the system clock shifts the stamps.
        c.timeStamp = System.currentTimeMillis();
    }
}
