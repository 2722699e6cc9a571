package arch;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import util.SubArray;
import util.WrappableByteArray;

// This class is also used to represent the SSH string.
@SuppressWarnings("serial")
public class BinaryString implements WrappableByteArray, SSHData
{
    public static final BinaryString EMPTY = new BinaryString(new byte[0]);
    
    /**
     * Converts a byte array to an SSH-style byte array
     * with a preceding integer of the array's length
     * @param ba A byte array
     * @return the SSH-style byte array
     */
    public static byte[] toByteArray(byte[] ba)
    {
        return toByteArray(ba, 0, ba.length);
    }
    
    /**
     * Converts a byte array to an SSH-style byte array
     * with a preceding integer of the sub array's length
     * @param ba A byte array
     * @param start The start of the sub array
     * @param length The length of the sub array
     * @return the SSH-style byte array
     */
    public static byte[] toByteArray(byte[] ba, int start, int length)
    {
        byte[] ba2 = new byte[Integer.SIZE/Byte.SIZE + length];
        Uint32.toByteArray(length, ba2, 0);
        System.arraycopy(ba, start, ba2, Integer.SIZE/Byte.SIZE, length);
        return ba2;
    }
    
    /**
     * Creates an empty SSH-style byte array of the given data length
     * with a preceding integer of that length
     * @param len The number of data bytes
     * @return the SSH-style byte array
     */
    public static byte[] toByteArray(int len)
    {
        byte[] ba = new byte[Integer.SIZE/Byte.SIZE + len];
        Uint32.toByteArray(len, ba, 0);
        return ba;
    }
    
    private byte[] ba = null;
    private int length = 0;
    
    private int start = 0;
    private int limit = 0;
    
    private int consumedLength = 0;
    private WrappableByteArray wrappable = null;
    
    /**
     * @param ba The byte array to be represented as an SSH string
     */
    public BinaryString(byte[] ba)
    {
        this.ba = ba;
        length = ba.length;
        limit = length;
    }
    
    /**
     * @param ba The byte array to be represented as an SSH string
     * @param start The start of the string
     * @param limit The limit of the string
     */
    public BinaryString(byte[] ba, int start, int limit)
    {
        this.ba = ba;
        length = limit - start;
        this.start = start;
        this.limit = length;
    }
    
    /**
     * @param stream The input stream to read the string data from
     * @throws IOException If an I/O error occurs
     */
    public BinaryString(InputStream stream) throws IOException
    {
        long declared = Uint32.longValue(stream);
        if (declared < 0 || declared > Integer.MAX_VALUE)
            throw new IOException("Invalid string length: " + declared);
        
        limit = (int) declared;
        
        if (limit == 0)
        {
            ba = new byte[0];
            return;
        }
        
        // Grow the buffer as data arrives rather than trusting the declared length up front
        ba = new byte[Math.min(limit, 8192)];
        int total = 0;
        while (total < limit)
        {
            if (total == ba.length)
                ba = Arrays.copyOf(ba, (int) Math.min((long) limit, 2L * ba.length));
            
            int n = stream.read(ba, total, ba.length - total);
            // A stream that ends early fails instead of returning a short string.
            if (n < 0)
                throw new EOFException("Unexpected end of stream reading string of length " + limit);
            total += n;
        }
        
        length = total;
    }
    
    /**
     * @param len The number of bytes in the string
     */
    public BinaryString(int len)
    {
        limit = len;
        ba = new byte[limit];
    }
    
    /**
     * @param sa The wrappable byte array to be allocated
     */
    public BinaryString(WrappableByteArray sa)
    {
        SubArray sa2 = sa.allocate(4);
        wrappable = sa;
        ba = sa2.ba;
        start = sa2.start + sa2.length;
        limit = sa2.limit - sa2.length;
    }
    
    public void clear()
    {
        Arrays.fill(ba, start, start + length, (byte)0);
    }
    
    /**
     * @return the data in this string as a byte array
     */
    public byte[] getByteArray()
    {
        // Returns the backing array itself when it is exactly this string's data, so changes to
        // the result change the string.
        if ((start == 0) && (length == ba.length))
            return ba;
        
        byte[] ba2 = new byte[length];
        System.arraycopy(ba, start, ba2, 0, length);
        return ba2;
    }
    
    /**
     * @return the length of this string
     */
    public int length()
    {
        return length;
    }
    
    /**
     * @return the data contained in this string
     * prefixed with the length of the string
     */
    public byte[] toByteArray()
    {
        return toByteArray(ba, start, length);
    }
    
    /**
     * @return the data contained in this string
     * represented as a hexadecimal string
     */
    public String toString()
    {
        return Bytes.toHexString(ba);
    }
    
    /**
     * Maximum data to display:
     * Prints out the specified number of bytes if not all of the data is 
     * printed out, return has this prefix: (specified number of bytes printed / total length of to byte array) 
     * e.g. (1024/2048) byte0 byte1 byte2 ... 
     * @param maxData
     * @return Formatted hex string 
     */
    public String toString(int maxData)
    {
        return Bytes.toHexString(ba, start, length, maxData);
    }

    protected String toStringData(String prefix, int maxData)
    {
        return prefix + "BinaryString: " + Bytes.toCharString(ba, start, length, maxData);
    }
    
    /**
     * @see SSHData#writeTo(OutputStream)
     */
    public void writeTo(OutputStream os) throws IOException
    {
        Uint32.writeTo(os, length);
        os.write(ba, start, length);
    }
    
    /**
     * @see SSHData#getRealSize()
     */
    public int getRealSize()
    {
        return 4 + length;
    }
    
    /**
     * @see WrappableByteArray#allocate(int)
     */
    public SubArray allocate(int size)
    {
        int off = start + length;
        SubArray sa = new SubArray(this, ba, off, size, ba.length - off);
        length += size;
        return sa;
    }
    
    /**
     * @see WrappableByteArray#consume(int)
     */
    public void consume(int size)
    {
        length += size;
    }
    
    /**
     * @see WrappableByteArray#flush()
     */
    public void flush() throws IOException
    {
        if (wrappable != null)
        {
            // Writes the current length into the reserved 4-byte prefix, then passes only the
            // bytes added since the last flush to the parent.
            Uint32.toByteArray(length, ba, start - 4);
            wrappable.consume(length - consumedLength);
            wrappable.flush();
        }
        
        consumedLength = length;
    }
}
