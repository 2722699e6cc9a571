/*
 * Both UserID accessors, the encryption-key list and the user name, throw the exception returned
 * by notImplemented().
 */
package lotus.domino.cso;

import java.util.Vector;

import lotus.domino.NotesException;

public class UserID extends Base implements lotus.domino.UserID {
    @Override // lotus.domino.UserID
    public Vector getEncryptionKeys() throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.UserID
    public String getUserName() throws NotesException {
        throw notImplemented();
    }
}
