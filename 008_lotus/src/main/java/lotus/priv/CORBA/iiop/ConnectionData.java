package lotus.priv.CORBA.iiop;

/**
 * What the ORB keeps with a connection beyond its socket (such as how it was secured).
 */
public class ConnectionData
{
}
