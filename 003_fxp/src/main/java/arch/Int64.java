/*
 * Converts between 64-bit values and their 8-byte big-endian form, both through static helpers on
 * arrays, streams and longs and through a Number wrapper whose constructors and methods call those
 * helpers. Reading a stream takes exactly eight bytes, while reading an array takes at most its
 * first eight.
 */
package arch;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Int64 extends Number implements SSHData
{
    private static final long serialVersionUID = 1L;

    public static int intValue(byte[] ba)
    {
        // Keeps only the low 32 bits, so a value above Integer.MAX_VALUE wraps.
        return (int) longValue(ba);
    }
    
    public static int intValue(InputStream is) throws IOException
    {
        return (int) longValue(is);
    }

    public static long longValue(byte[] ba, int start, int length)
    {
        long i = 0;
        // Caps the count at 8, so any bytes past start + 8 are ignored.
        if (length > Long.SIZE / Byte.SIZE)
            length = Long.SIZE / Byte.SIZE;

        for (int j = start; j < start + length; j++)
        {
            // Big-endian accumulation: {0x01, 0x02} gives (0x01 << 8) + 0x02 = 258, and the 0xff
            // mask stops a byte like 0xFF from sign-extending to -1.
            i = (i << Byte.SIZE) + (long) (ba[j] & 0xff);
        }

        return i;
    }

    public static long longValue(byte[] ba)
    {
        // An array shorter than 8 bytes is read with no sign extension, so {0xFF} gives 255, not
        // -1.
        int length = (ba.length > Long.SIZE/Byte.SIZE) ? (Long.SIZE/Byte.SIZE) : ba.length;
        return longValue(ba, 0, length);
    }

    /**
     * Reads exactly 8 bytes, blocking until all arrive; throws EOFException if the stream ends first.
     */
    public static long longValue(InputStream is) throws IOException
    {
        byte[] baData = new byte[Long.SIZE / Byte.SIZE];
        new DataInputStream(is).readFully(baData);
        return longValue(baData);
    }

    public static byte[] toByteArray(long n)
    {
        byte[] ba = new byte[Long.SIZE / Byte.SIZE];
        long i = n;
        // Fills from the last byte backward, taking the low byte each time, so 258 yields 00 00 00
        // 00 00 00 01 02.
        for (int j = ba.length - 1; j >= 0; j--)
        {
            ba[j] = (byte) (i & 0xff);
            i >>= Byte.SIZE;
        }
        
        return ba;
    }

    public static void writeTo(OutputStream os, long value) throws IOException
    {
        os.write(toByteArray(value));
    }

    public Int64()
    {
        value = 0;
    }

    public Int64(byte[] ba)
    {
        value = longValue(ba);
    }

    public Int64(InputStream is) throws IOException
    {
        value = longValue(is);
    }

    public Int64(int i)
    {
        value = i;
    }

    public Int64(long l)
    {
        value = l;
    }

    public double doubleValue()
    {
        return value;
    }

    public float floatValue()
    {
        return value;
    }

    public int intValue()
    {
        return (int) value;
    }

    public long longValue()
    {
        return value;
    }

    public byte[] toByteArray()
    {
        return toByteArray(value);
    }

    public String toString()
    {
        String s = new String("Int64: ");
        s += Long.toString(value);
        return s;
    }
    
    public int getRealSize()
    {
        return (Long.SIZE/Byte.SIZE);
    }

    public void writeTo(OutputStream os) throws IOException
    {
        writeTo(os, value);
    }

    private long value;
}
