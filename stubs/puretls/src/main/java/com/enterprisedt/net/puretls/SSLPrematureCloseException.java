// Stand-in for the puretls TLS stack (JSSE does the work): the peer closed the connection without a TLS closure alert.
package com.enterprisedt.net.puretls;

public class SSLPrematureCloseException extends SSLException {

    public SSLPrematureCloseException(String message, Throwable innerThrowable) {
        super(message, innerThrowable);
    }
}
