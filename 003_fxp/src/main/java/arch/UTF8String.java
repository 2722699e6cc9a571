/*
 * Converts text to and from an SSH string as UTF-8, building it from a String, a char array, raw
 * bytes or a stream, and decoding the bytes back for toString. Equality and hash both go by the
 * byte content alone.
 */
package arch;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An SSH string holding UTF-8 text; two strings are equal when their bytes are.
 */
@SuppressWarnings("serial")
public class UTF8String extends BinaryString
{
    public static byte[] getBytes(String string)
    {
        return string.getBytes(StandardCharsets.UTF_8);
    }

    public UTF8String(String string)
    {
        super(getBytes(string));
    }

    public UTF8String(char[] chars)
    {
        super(Bytes.bytes(chars));
    }

    public UTF8String(byte[] ba)
    {
        super(ba);
    }

    public UTF8String(InputStream stream) throws IOException
    {
        super(stream);
    }

    @Override
    public String toString()
    {
        return new String(getByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object other)
    {
        // Only another UTF8String can be equal, so a plain BinaryString holding the same bytes is
        // not.
        return (other instanceof UTF8String)
                && Arrays.equals(getByteArray(), ((UTF8String) other).getByteArray());
    }

    @Override
    public int hashCode()
    {
        // Hashes the same bytes equals compares, keeping the two consistent.
        return Arrays.hashCode(getByteArray());
    }
}
