// Stand-in for the puretls TLS stack (JSSE does the work): how peer certificate chains are verified.
package com.enterprisedt.net.puretls.sslg;

public class CertVerifyPolicy {

    private boolean allowBasicConstraintsInNonCA;

    /**
     * Kept for the callers; the JDK's PKIX checks that verify chains here do not refuse a non-CA certificate for
     * carrying a basic-constraints extension, so either value passes such certificates.
     */
    public void allowBasicConstraintsInNonCA(boolean allow) {
        allowBasicConstraintsInNonCA = allow;
    }
}
