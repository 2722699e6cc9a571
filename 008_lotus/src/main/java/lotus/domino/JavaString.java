package lotus.domino;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the lotus.domino messages, looked up by key in messages.properties.
 */
public class JavaString {

    /**
     * Loaded once, when the class is first used; a missing bundle makes class initialization fail.
     */
    private static final ResourceBundle STRINGS = ResourceBundle.getBundle("lotus.domino.messages");

    /**
     * Returns the text for key, or the key itself when there is none.
     */
    public static String getString(String key) {
        try {
            return STRINGS.getString(key);
        } catch (MissingResourceException e) {
            // A missing text shows its key instead of failing the caller.
            return key;
        }
    }
}
