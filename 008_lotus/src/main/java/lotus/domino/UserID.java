package lotus.domino;

import java.util.Vector;

/**
 * A user ID: its name and the names of its encryption keys.
 */
public interface UserID extends Base {

    /**
     * Names of the ID's encryption keys, as a Vector of String.
     */
    Vector getEncryptionKeys() throws NotesException;

    String getUserName() throws NotesException;
}
