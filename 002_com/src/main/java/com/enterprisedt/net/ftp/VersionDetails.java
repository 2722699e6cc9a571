package com.enterprisedt.net.ftp;

/**
 * Version of this library, as its jar's manifest gives it ("unknown" when built from classes).
 */
public class VersionDetails {

    public static String getVersionString() {
        String v = VersionDetails.class.getPackage().getImplementationVersion();
        return v != null ? v : "unknown";
    }

    public static String getBuildTimestamp() {
        return "unknown";
    }

    /**
     * One line naming the version and the client it is reported for.
     */
    public static String report(Object client) {
        return "Version: " + getVersionString() + " (built " + getBuildTimestamp() + ") - "
            + client.getClass().getName();
    }
}
