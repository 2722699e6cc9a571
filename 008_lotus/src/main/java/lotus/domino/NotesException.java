package lotus.domino;

/**
 * The checked exception of the lotus.domino API: an error code and its text.
 */
public class NotesException extends Exception {

    /**
     * Public fields that callers read directly; text repeats the message given to Exception.
     */
    public int id;

    public String text;

    public NotesException(int id, String text) {
        this(id, text, null);
    }

    public NotesException(int id, String text, Throwable cause) {
        super(text, cause);
        this.id = id;
        this.text = text;
    }
}
