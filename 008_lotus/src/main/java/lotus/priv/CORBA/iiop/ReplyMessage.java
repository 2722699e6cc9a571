/*
 * Writes a reply after the base message fields: first the status code, then the count of service
 * contexts, then each context as its id, its data length and its data bytes. A reader therefore
 * finds the status in the first long after the header.
 */
package lotus.priv.CORBA.iiop;

import org.omg.IOP.ServiceContext;

/**
 * The reply to a request: its status and service contexts; the result, exception or forward follows it.
 */
public class ReplyMessage extends Message
{
    public static final int NO_EXCEPTION = 0;
    public static final int USER_EXCEPTION = 1;
    public static final int SYSTEM_EXCEPTION = 2;
    public static final int LOCATION_FORWARD = 3;

    private final ServiceContext[] contexts;
    private final int status;

    public ReplyMessage(ServiceContext[] contexts, int requestId, int status)
    {
        super(MSG_Reply, requestId);
        // A null array becomes an empty one, so write can always take its length; a reply built
        // with null writes a context count of 0 and no entries.
        this.contexts = contexts == null ? new ServiceContext[0] : contexts;
        this.status = status;
    }

    public void write(IIOPOutputStream out)
    {
        super.write(out);
        out.write_long(status);
        out.write_long(contexts.length);
        for (int i = 0; i < contexts.length; i++)
        {
            out.write_long(contexts[i].context_id);
            out.write_long(contexts[i].context_data.length);
            out.write_octets(contexts[i].context_data);
        }
    }
}
