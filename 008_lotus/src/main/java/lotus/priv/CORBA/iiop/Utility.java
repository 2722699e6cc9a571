package lotus.priv.CORBA.iiop;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the ORB's messages, looked up by key in messages.properties.
 */
public class Utility
{
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("lotus.priv.CORBA.iiop.messages");

    public static String getMessage(String key)
    {
        return getMessage(key, new String[0]);
    }

    /**
     * The text for key with args put in its {0}, {1}, ...; the key itself when there is none.
     */
    public static String getMessage(String key, String[] args)
    {
        try
        {
            // The text goes through MessageFormat even with no args, so a single quote meant to be
            // shown must be written twice in messages.properties.
            return MessageFormat.format(MESSAGES.getString(key), (Object[]) args);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
    }
}
