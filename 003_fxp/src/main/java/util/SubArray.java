package util;

/**
 * A slice of a byte array: length bytes from start, with room up to limit bytes from start, owned
 * by parent.
 */
public class SubArray
{
    public final WrappableByteArray parent;
    public final byte[] ba;
    public final int start;
    public final int length;
    public final int limit;

    public SubArray(WrappableByteArray parent, byte[] ba, int start, int length, int limit)
    {
        this.parent = parent;
        // Kept by reference, so writes through ba are seen by every holder of that array.
        this.ba = ba;
        this.start = start;
        this.length = length;
        this.limit = limit;
    }
}
