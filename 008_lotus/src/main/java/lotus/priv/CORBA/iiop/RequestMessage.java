package lotus.priv.CORBA.iiop;

/**
 * A request; the response flags say whether the caller waits for a reply.
 */
public class RequestMessage extends Message
{
    private final boolean responseExpected;

    public RequestMessage(int requestId, boolean responseExpected)
    {
        super(MSG_Request, requestId);
        this.responseExpected = responseExpected;
    }

    public boolean isResponseExpected()
    {
        return responseExpected;
    }

    public void write(IIOPOutputStream out)
    {
        super.write(out);
        // Four octets follow the header. The first is 3 when a reply is awaited, else 0, and the
        // other three are always 0.
        out.write_octets(new byte[] {(byte) (responseExpected ? 3 : 0), 0, 0, 0});
    }
}
