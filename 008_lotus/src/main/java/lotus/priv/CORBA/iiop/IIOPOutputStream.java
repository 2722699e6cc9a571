package lotus.priv.CORBA.iiop;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.omg.CORBA.SystemException;

/**
 * A GIOP message being written, big-endian: a message's write puts its header first, and writeTo fills in the
 * body size before sending it.
 */
public class IIOPOutputStream
{
    private final ORB orb;
    /**
     * Starts at 256 bytes and doubles in write_octet whenever it fills up.
     */
    private byte[] buf = new byte[256];
    private int count = 0;
    private Message message;

    public IIOPOutputStream(ORB orb)
    {
        this.orb = orb;
    }

    public void write_octet(byte b)
    {
        if (count == buf.length)
            buf = Arrays.copyOf(buf, 2 * count);
        buf[count++] = b;
    }

    public void write_octets(byte[] b)
    {
        for (int i = 0; i < b.length; i++)
            write_octet(b[i]);
    }

    public void write_short(short v)
    {
        // Alignment counts from the buffer start, which is the message start because the header is
        // written first.
        align(2);
        // Always big-endian, matching the flags byte 0 that Message.write puts in the header.
        write_octet((byte) (v >> 8));
        write_octet((byte) v);
    }

    public void write_long(int v)
    {
        align(4);
        for (int i = 24; i >= 0; i -= 8)
            write_octet((byte) (v >> i));
    }

    /**
     * A CDR string: its length with the closing 0, the bytes, the 0.
     */
    public void write_string(String s)
    {
        // Characters outside ISO-8859-1 are encoded as '?'.
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        // Example: "ab" writes length 3, then a, b and 0.
        write_long(b.length + 1);
        write_octets(b);
        write_octet((byte) 0);
    }

    private void align(int n)
    {
        while (count % n != 0)
            write_octet((byte) 0);
    }

    public void setMessage(Message message)
    {
        this.message = message;
    }

    /**
     * Writes a reply that carries the system exception e to request requestId.
     */
    public void sendSystemException(SystemException e, int requestId) throws Exception
    {
        ReplyMessage reply = new ReplyMessage(null, requestId, ReplyMessage.SYSTEM_EXCEPTION);
        reply.write(this);
        setMessage(reply);
        // The repository id is built from the exception's simple class name; the minor code and
        // completion status follow it.
        write_string("IDL:omg.org/CORBA/" + e.getClass().getSimpleName() + ":1.0");
        write_long(e.minor);
        write_long(e.completed.value());
    }

    public void writeTo(OutputStream os) throws IOException
    {
        // The size excludes the 12-byte header, e.g. count 20 gives 8; it overwrites the zero
        // bytes 8 to 11 big-endian.
        int size = count - 12;
        for (int i = 0; i < 4; i++)
            buf[8 + i] = (byte) (size >> (24 - 8 * i));
        os.write(buf, 0, count);
    }
}
