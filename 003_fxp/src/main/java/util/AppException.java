package util;

/**
 * An application error (such as a key file that cannot be used), kept apart from I/O and
 * security errors so that callers can report it on its own.
 */
@SuppressWarnings("serial")
public class AppException extends Exception
{
    /**
     * Carries only a message and no cause, so the text must explain the error.
     */
    public AppException(String message)
    {
        super(message);
    }
}
