package lotus.priv.CORBA.iiop;

/**
 * Asks whether the server holds an object.
 */
public class LocateRequestMessage extends Message
{
    public LocateRequestMessage(int requestId)
    {
        // Holds only the request id; the rest of the body stays in the stream.
        super(MSG_LocateRequest, requestId);
    }
}
