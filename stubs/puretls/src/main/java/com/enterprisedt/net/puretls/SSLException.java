// Stand-in for the puretls TLS stack (JSSE does the work): a TLS failure, with the throwable that caused it.
package com.enterprisedt.net.puretls;

import java.io.IOException;

public class SSLException extends IOException {

    private Throwable innerThrowable;

    public SSLException(String message) {
        super(message);
    }

    public SSLException(String message, Throwable innerThrowable) {
        super(message, innerThrowable);
        this.innerThrowable = innerThrowable;
    }

    public Throwable getInnerThrowable() {
        return innerThrowable;
    }
}
