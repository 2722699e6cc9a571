// Stand-in for the SSH stack's stream pump.
package com.enterprisedt.net.j2ssh.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an input stream to an output stream on a thread of its own until the input ends.
 */
public class IOStreamConnector {
    private final IOStreamConnectorState state = new IOStreamConnectorState();

    public IOStreamConnector(final InputStream in, final OutputStream out) {
        state.setValue(IOStreamConnectorState.CONNECTED);
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            try {
                int n;
                while ((n = in.read(buf)) >= 0)
                    out.write(buf, 0, n);
            }
            catch (IOException ex) {
                // the input ended badly: the connector is closed all the same
            }
            state.setValue(IOStreamConnectorState.CLOSED);
        }, "IOStreamConnector");
        t.setDaemon(true);
        t.start();
    }

    public IOStreamConnectorState getState() {
        return state;
    }
}
