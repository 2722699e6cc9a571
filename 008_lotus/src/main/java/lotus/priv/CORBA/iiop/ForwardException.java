package lotus.priv.CORBA.iiop;

/**
 * The object asked for lives elsewhere: the reference to forward the client to.
 */
public class ForwardException extends Exception
{
    private final Profile ior;

    /**
     * ior is the profile the client is to reconnect to.
     */
    public ForwardException(Profile ior)
    {
        this.ior = ior;
    }

    public Profile getIOR()
    {
        return ior;
    }
}
