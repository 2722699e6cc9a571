package lotus.priv.CORBA.iiop;

/**
 * A GIOP message: its type and the id of the request it belongs to.
 */
public class Message
{
    public static final int MSG_Request = 0;
    public static final int MSG_Reply = 1;
    public static final int MSG_CancelRequest = 2;
    public static final int MSG_LocateRequest = 3;
    public static final int MSG_LocateReply = 4;
    public static final int MSG_CloseConnection = 5;

    private final int type;
    private final int requestId;

    public Message(int type, int requestId)
    {
        this.type = type;
        this.requestId = requestId;
    }

    public int getType()
    {
        return type;
    }

    public int getRequestId()
    {
        return requestId;
    }

    /**
     * Writes the GIOP 1.2 header (the size is filled in when the stream is sent), then the request id.
     */
    public void write(IIOPOutputStream out)
    {
        // Version 1.2, flags 0 (big-endian, no further fragments), a reserved byte, then the type.
        out.write_octets(new byte[] {'G', 'I', 'O', 'P', 1, 2, 0, (byte) type});
        // Placeholder for the body size at bytes 8 to 11; IIOPOutputStream.writeTo overwrites it.
        out.write_long(0);
        // CloseConnection has no body, matching IIOPInputStream.prefill, which reads no request id
        // for it.
        if (type != MSG_CloseConnection)
            out.write_long(requestId);
    }
}
