package connect;

/**
 * A channel's flow-control window in bytes; decrease waits until the window holds enough.
 */
public class WindowSize
{
    private long value;

    public WindowSize()
    {
        this(0);
    }

    public WindowSize(long value)
    {
        this.value = value;
    }

    public synchronized long value()
    {
        return value;
    }

    public synchronized void increase(long bytes)
    {
        value += bytes;
        // Wakes every writer blocked in decrease so each one rechecks the window.
        notifyAll();
    }

    public synchronized void decrease(long bytes) throws InterruptedException
    {
        // A loop, not an if: another waiter may take the bytes first, and wakeups can be spurious.
        while (value < bytes)
            wait();
        value -= bytes;
    }
}
