// Stand-in for the state of the SSH stack's stream pump.
package com.enterprisedt.net.j2ssh.io;

public class IOStreamConnectorState {
    public static final int CONNECTED = 2;
    public static final int CLOSED = 4;

    private int value = 0;

    synchronized void setValue(int value) {
        this.value = value;
        notifyAll();
    }

    /** Waits until the connector reaches the given state. */
    public synchronized void waitForState(int wanted) throws InterruptedException {
        while (value != wanted)
            wait();
    }
}
