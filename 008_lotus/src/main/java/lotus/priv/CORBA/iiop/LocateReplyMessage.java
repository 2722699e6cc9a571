package lotus.priv.CORBA.iiop;

/**
 * The answer to a locate request: the object is unknown, here, or elsewhere (its reference follows).
 */
public class LocateReplyMessage extends Message
{
    public static final int UNKNOWN_OBJECT = 0;
    public static final int OBJECT_HERE = 1;
    public static final int OBJECT_FORWARD = 2;

    private final int status;

    public LocateReplyMessage(int requestId, int status)
    {
        super(MSG_LocateReply, requestId);
        this.status = status;
    }

    public void write(IIOPOutputStream out)
    {
        super.write(out);
        // The status follows the header and request id; nothing else is written here.
        out.write_long(status);
    }
}
