package com.enterprisedt.net.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version of this library, as stamped by the build into version.properties.
 */
public class VersionDetails {

    private static Properties details = new Properties();

    static {
        // The path is relative to this class's package. A missing resource or a read error leaves
        // details empty, so the getters return "unknown" instead of class initialisation failing.
        try (InputStream in = VersionDetails.class.getResourceAsStream("version.properties")) {
            if (in != null)
                details.load(in);
        } catch (IOException ex) {
            // left empty: the getters say unknown
        }
    }

    /**
     * @return the version
     */
    public static String getVersionString() {
        return details.getProperty("version", "unknown");
    }

    /**
     * @return when the library was built
     */
    public static String getBuildTimestamp() {
        return details.getProperty("build.timestamp", "unknown");
    }

    /**
     * One line naming the version and the client it is reported for.
     */
    public static String report(Object client) {
        // client must not be null. The name reported is that of its runtime class.
        return "Version: " + getVersionString() + " (built " + getBuildTimestamp() + ") - "
            + client.getClass().getName();
    }
}
