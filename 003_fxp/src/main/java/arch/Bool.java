/*
 * Wraps a boolean as a one-byte SSH value that can be read from a stream, written to one, compared
 * and hashed; the static helpers do the same conversions on a bare boolean, and the instance
 * methods delegate to them.
 */
package arch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class Bool implements Serializable, Comparable<Bool>, SSHData
{
    private static final long serialVersionUID = 1L;

    public static final Bool FALSE = new Bool(false);
    public static final Bool TRUE  = new Bool(true);
    
    /**
     * Any nonzero byte counts as true, so 0x02 reads as true, the same rule as the byte
     * constructor.
     */
    public static boolean booleanValue(InputStream is) throws IOException
    {
        return (is.read() != 0);
    }
    
    public static byte toByte(boolean bool)
    {
        // Always emits exactly 1 or 0, so a value read from 0x02 is written back as 0x01.
        return (byte) (bool ? 1 : 0);
    }
    
    public static String toString(boolean bool)
    {
        return new String() + bool;
    }

    public static void writeTo(OutputStream os, boolean bool) throws IOException
    {
        os.write(toByte(bool));
    }
    
    public Bool()
    {
        bool = false;
    }
    
    public Bool(boolean bool)
    {
        this.bool = bool;
    }
    
    public Bool(byte b)
    {
        bool = (b != 0);
    }
    
    public Bool(InputStream is) throws IOException
    {
        bool = booleanValue(is);
    }

    public boolean booleanValue()
    {
        return bool;
    }

    public int compareTo(Bool bool2)
    {
        // Orders false before true: FALSE.compareTo(TRUE) gives -1 and TRUE.compareTo(FALSE) gives
        // 1.
        return (bool == bool2.bool ? 0 : (bool ? 1 : -1));
    }
    
    public boolean equals(Bool bool2)
    {
        return (bool == bool2.bool);
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof Bool) && equals((Bool) obj);
    }

    public int hashCode()
    {
        // Returns 1 or 0 so that Bool objects that are equal under equals share a hash code.
        return (bool ? 1 : 0);
    }

    public int getRealSize()
    {
        return 1;
    }

    public byte toByte()
    {
        return toByte(bool);
    }
    
    public String toString()
    {
        return Boolean.toString(bool);
    }

    public void writeTo(OutputStream os) throws IOException
    {
        writeTo(os, bool);
    }

    private boolean bool;
}
