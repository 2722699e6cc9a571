package connect;

import arch.Uint32;

import java.util.TreeSet;

/**
 * The local channel numbers of one connection: poll hands out the lowest free number, add gives
 * one back.
 */
public class ChannelNumbers
{
    private final TreeSet<Long> free = new TreeSet<Long>();
    private long next = 0;

    public synchronized Uint32 poll()
    {
        // Freed numbers are reused lowest first; next grows only when none is free.
        return new Uint32(free.isEmpty() ? next++ : free.pollFirst());
    }

    public synchronized void add(Uint32 number)
    {
        // A number given back twice is kept only once.
        free.add(number.longValue());
    }
}
