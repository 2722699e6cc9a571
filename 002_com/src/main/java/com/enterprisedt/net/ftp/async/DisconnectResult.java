package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

/**
 * The result of an asynchronous disconnect, or of a disconnect that the client noticed (then with its reason).
 */
public class DisconnectResult extends AsyncResult {

    /** Disconnect at once, cancelling the transfers */
    private boolean immediate;

    /** True if the client was not connected */
    private boolean alreadyDisconnected = false;

    /** Why the connections were dropped (0: asked for) */
    private int reason = 0;

    public DisconnectResult(boolean immediate) {
        this.immediate = immediate;
    }

    public boolean isImmediate() {
        return immediate;
    }

    public boolean isAlreadyDisconnected() {
        return alreadyDisconnected;
    }

    public void setAlreadyDisconnected(boolean alreadyDisconnected) {
        this.alreadyDisconnected = alreadyDisconnected;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    /**
     * Marks the disconnect completed and successful without a task having run it.
     */
    public void setAsIfCompleted() {
        setSuccessful(true);
        notifyComplete();
    }

    public void endAsync() throws FTPException, IOException {
        endAsyncInternal();
    }
}
