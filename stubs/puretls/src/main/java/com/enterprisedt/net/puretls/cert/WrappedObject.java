// Stand-in for the puretls TLS stack (JSSE does the work): reads and writes PEM-wrapped (Base64) objects.
package com.enterprisedt.net.puretls.cert;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Base64;

public class WrappedObject {

    /**
     * Reads up to and including the BEGIN line of the next object of the given type.
     * @param extra not used (callers pass null)
     * @return true if such an object was found
     */
    public static boolean findObject(BufferedReader r, String type, String extra) throws IOException {
        String begin = "-----BEGIN " + type + "-----";
        String line;
        while ((line = r.readLine()) != null) {
            if (line.trim().equals(begin))
                return true;
        }
        return false;
    }

    /**
     * Reads the next object of the given type.
     * @param extra not used (callers pass null)
     * @return its decoded bytes, or null when the reader holds no more such objects
     */
    public static byte[] loadObject(BufferedReader r, String type, String extra) throws IOException {
        if (!findObject(r, type, extra))
            return null;
        String end = "-----END " + type + "-----";
        StringBuilder base64 = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null && !line.trim().equals(end)) {
            if (line.indexOf(':') < 0)
                base64.append(line.trim());
        }
        if (line == null)
            throw new IOException("Missing " + end);
        try {
            return Base64.getDecoder().decode(base64.toString());
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad Base64 in " + type + ": " + e.getMessage());
        }
    }

    public static void writeHeader(String type, BufferedWriter w) throws IOException {
        w.write("-----BEGIN " + type + "-----\n");
    }

    /** Writes the object's Base64 lines and its END line (after writeHeader). */
    public static void writeObject(byte[] data, String type, BufferedWriter w) throws IOException {
        w.write(Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(data));
        w.write("\n-----END " + type + "-----\n");
    }
}
