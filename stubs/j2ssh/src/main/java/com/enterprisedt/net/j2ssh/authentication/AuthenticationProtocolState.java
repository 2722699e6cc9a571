// Stand-in for the SSH stack's authentication results.
package com.enterprisedt.net.j2ssh.authentication;

public class AuthenticationProtocolState {
    public static final int READY = 1;
    public static final int FAILED = 2;
    public static final int PARTIAL = 3;
    public static final int COMPLETE = 4;
    public static final int CANCELLED = 5;

    public static String toString(int state) {
        switch (state) {
        case READY: return "READY";
        case FAILED: return "FAILED";
        case PARTIAL: return "PARTIAL";
        case COMPLETE: return "COMPLETE";
        case CANCELLED: return "CANCELLED";
        default: return "UNKNOWN(" + state + ")";
        }
    }
}
