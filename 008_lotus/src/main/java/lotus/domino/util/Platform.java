package lotus.domino.util;

/**
 * What differs between the platforms the classes run on.
 */
public class Platform {

    /**
     * The code page of extracted embedded files where it differs from the platform's own (EBCDIC on z/OS); null
     * elsewhere, where the default encoding reads them.
     */
    public static String getEmbeddedFileCodePage() {
        String os = System.getProperty("os.name", "");
        // Exact, case-sensitive matches of os.name; any other value, or an absent property, yields
        // null.
        return os.equals("z/OS") || os.equals("OS/390") ? "Cp1047" : null;
    }
}
