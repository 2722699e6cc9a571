// Stand-in for the SSH stack's refusal of an algorithm it does not have.
package com.enterprisedt.net.j2ssh.transport;

public class AlgorithmNotSupportedException extends Exception {
    public AlgorithmNotSupportedException(String message) {
        super(message);
    }
}
