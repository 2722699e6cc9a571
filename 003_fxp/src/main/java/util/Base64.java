package util;

public class Base64
{
    /**
     * Decodes Base64 text; characters outside the Base64 alphabet (such as line breaks) are
     * skipped.
     */
    public static byte[] decodeBase64(String text)
    {
        // Only characters outside the alphabet are skipped; bad padding still throws
        // IllegalArgumentException.
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
