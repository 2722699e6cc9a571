package trans;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.Formatter;

/**
 * This class represents an unrecognized SSH packet, generally one which
 * contains undefined message numbers or experimental message numbers which
 * we do not understand.
 */
public class UnknownPacket
extends PayloadPacket
{
    /** Data for this packet, excluding the initial message ID. */
    private byte[] data;

    /**
     * Constructs an unrecognized packet in response to a received packet.
     */
    public UnknownPacket(byte[] data)
    throws IOException
    {
        super(data);
    }

    /**
     * Adds the contents of this packet to the provided Formatter.
     */
    @Override
    protected void format(Formatter f)
    {
        super.format(f);
        f.addDescriptionAndData("Unknown Data:", data, 64);
    }

    @Override
    public int getRealSize()
    {
        // Counts the raw trailing bytes with no length prefix, matching writeTo which writes them
        // unframed.
        return super.getRealSize() + data.length;
    }

    /**
     * Reads the packet from an input stream.  This will read all remaining data
     * in the stream after the base packet fields.
     */
    @Override
    public void readFrom(InputStream in)
    throws IOException
    {
        super.readFrom(in);
        // Whatever the stream reports as still available after the base fields becomes the
        // payload, so an empty remainder gives a zero-length array.
        data = new byte[in.available()];
        in.read(data);
    }

    @Override
    public void writeTo(OutputStream out)
    throws IOException
    {
        super.writeTo(out);
        // Written back verbatim after the base fields, so a read followed by a write reproduces
        // the received bytes.
        out.write(data);
    }
}
