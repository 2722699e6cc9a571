// Stand-in for the SSH stack's refusal of a key it cannot read.
package com.enterprisedt.net.j2ssh.transport.publickey;

import java.io.IOException;

public class InvalidSshKeyException extends IOException {
    public InvalidSshKeyException(String message) {
        super(message);
    }
}
