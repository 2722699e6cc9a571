// Stand-in for the puretls TLS stack (JSSE does the work): debug output, on for the levels set in the bit mask of
// the system property com.enterprisedt.net.puretls.debug.
package com.enterprisedt.net.puretls;

import java.util.HexFormat;

public class SSLDebug {

    private static final int flags = Integer.getInteger("com.enterprisedt.net.puretls.debug", 0);

    public static void debug(int level, String message) {
        if ((flags & level) != 0)
            System.err.println(message);
    }

    public static void debug(int level, String message, byte[] data) {
        if ((flags & level) != 0)
            System.err.println(message + " " + HexFormat.of().formatHex(data));
    }
}
