// Stand-in for the SSH stack's general SSH failure.
package com.enterprisedt.net.j2ssh;

import java.io.IOException;

public class SshException extends IOException {
    public SshException(String message) {
        super(message);
    }
}
