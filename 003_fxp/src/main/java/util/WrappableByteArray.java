package util;

import java.io.IOException;
import java.io.Serializable;

/**
 * A byte array that hands out room at its end to nested writers, which report back what they
 * used.
 */
public interface WrappableByteArray extends Serializable
{
    /**
     * Reserves size bytes at the current end and returns them as a sub array.
     */
    public abstract SubArray allocate(int size);

    /**
     * Counts size more bytes as used.
     */
    public abstract void consume(int size);

    /**
     * The only method here that can throw IOException; allocate and consume cannot fail with I/O.
     */
    public abstract void flush() throws IOException;
}
