package lotus.priv.CORBA.iiop;

import org.omg.CORBA.MARSHAL;

/**
 * Reads CDR-encoded values from a buffer: each value aligned on its own size from the buffer's start, in the byte
 * order that the data gives (big-endian until consumeEndian reads otherwise).
 */
public class CDRInputStream
{
    protected ORB orb;
    protected byte[] buf;
    protected int length;
    protected int pos = 0;
    protected boolean littleEndian = false;

    public CDRInputStream(ORB orb, byte[] buf, int length)
    {
        this.orb = orb;
        this.buf = buf;
        this.length = length;
    }

    /**
     * Reads the byte-order octet that starts an encapsulation.
     */
    public void consumeEndian()
    {
        littleEndian = (read_octet() & 1) != 0;
    }

    public byte read_octet()
    {
        need(1);
        return buf[pos++];
    }

    public short read_short()
    {
        // Pads to an even offset from the buffer start: pos 5 becomes 6, and pos 6 stays.
        pos += (2 - pos % 2) % 2;
        need(2);
        int b0 = buf[pos++] & 0xFF, b1 = buf[pos++] & 0xFF;
        return (short) (littleEndian ? b1 << 8 | b0 : b0 << 8 | b1);
    }

    public int read_long()
    {
        // Pads to a multiple of 4: pos 5 becomes 8, and pos 8 stays.
        pos += (4 - pos % 4) % 4;
        need(4);
        int v = 0;
        for (int i = 0; i < 4; i++)
            v |= (buf[pos++] & 0xFF) << (littleEndian ? 8 * i : 24 - 8 * i);
        return v;
    }

    private void need(int n)
    {
        // Checked against length, not buf.length, so bytes past length are never read.
        if (pos + n > length)
            throw new MARSHAL("read past the end of the data");
    }
}
