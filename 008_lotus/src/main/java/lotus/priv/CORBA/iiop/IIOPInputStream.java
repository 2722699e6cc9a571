package lotus.priv.CORBA.iiop;

import java.io.DataInputStream;
import java.io.IOException;

import org.omg.CORBA.MARSHAL;

/**
 * A GIOP message read from a connection: prefill reads the 12-byte header and the body, and the message's
 * header up to its request id (and a request's response flags); the rest is read with the CDR reads.
 */
public class IIOPInputStream extends CDRInputStream
{
    private final Connection connection;
    private Message message;

    public IIOPInputStream(ORB orb, Connection connection)
    {
        // A 12-byte buffer, just enough for the header; prefill replaces it with one sized for the
        // whole message.
        super(orb, new byte[12], 12);
        this.connection = connection;
    }

    public void prefill() throws IOException
    {
        DataInputStream in = new DataInputStream(connection.getInputStream());
        in.readFully(buf, 0, 12);
        if (buf[0] != 'G' || buf[1] != 'I' || buf[2] != 'O' || buf[3] != 'P')
            throw new MARSHAL("not a GIOP message");
        // Byte 6 holds the flags, and bit 0 gives the byte order of the size and of everything
        // after it.
        littleEndian = (buf[6] & 1) != 0;
        // The body size sits at offset 8.
        pos = 8;
        int size = read_long();
        byte[] header = buf;
        // The new buffer keeps the header, so offsets stay counted from the message start, as CDR
        // alignment requires.
        buf = new byte[12 + size];
        length = buf.length;
        System.arraycopy(header, 0, buf, 0, 12);
        in.readFully(buf, 12, size);

        int type = buf[7];
        // CloseConnection has no body, so no request id is read for it.
        int requestId = type == Message.MSG_CloseConnection ? 0 : read_long();
        if (type == Message.MSG_Request)
            message = new RequestMessage(requestId, (read_octet() & 3) != 0);
        else if (type == Message.MSG_LocateRequest)
            message = new LocateRequestMessage(requestId);
        else
            message = new Message(type, requestId);
    }

    public Message getMessage()
    {
        return message;
    }
}
