package com.enterprisedt.net.ftp;

/**
 * Holds a transfer to at most a given number of bytes a second, by sleeping whenever the bytes
 * moved since the last reset run ahead of that rate.
 */
public class BandwidthThrottler {

    private int threshold;

    private long start = System.currentTimeMillis();

    /**
     * @param threshold maximum bytes a second
     */
    public BandwidthThrottler(int threshold) {
        this.threshold = threshold;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Starts the count for a new transfer.
     */
    public void reset() {
        start = System.currentTimeMillis();
    }

    /**
     * Sleeps until the given total since the last reset is within the rate.
     *
     * @param bytesSoFar bytes moved since the last reset
     */
    public void throttleTransfer(long bytesSoFar) {
        // Example: threshold 1000 and 5000 bytes make the due time 5000 ms after start; at 2000 ms
        // elapsed it sleeps 3000 ms. A threshold of 0 throws ArithmeticException.
        long due = start + bytesSoFar * 1000L / threshold;
        long wait = due - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns early, so the caller can still see the
                // interrupt.
                Thread.currentThread().interrupt();
            }
        }
    }
}
