// Stand-in for the SSH stack's transport failure.
package com.enterprisedt.net.j2ssh.transport;

import java.io.IOException;

public class TransportProtocolException extends IOException {
    public TransportProtocolException(String message) {
        super(message);
    }
}
