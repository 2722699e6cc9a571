/*
 * Every method of this IDVault throws the exception returned by Base's notImplemented(). This
 * covers fetching, storing and syncing an ID file, resetting a password, checking whether an ID is
 * held, reading the server name and getting a UserID. No call returns a value, and callers must be
 * ready for an exception on every path, whichever overload they choose.
 */
package lotus.domino.cso;

import lotus.domino.NotesException;

public class IDVault extends Base implements lotus.domino.IDVault {
    @Override // lotus.domino.IDVault
    public void getUserIDFile(String filePath, String password, String userName) throws NotesException {
        throw notImplemented();
    }

    /**
     * This overload adds a server name but behaves exactly like the three-argument form: it always
     * throws.
     */
    @Override // lotus.domino.IDVault
    public void getUserIDFile(String filePath, String password, String userName, String serverName) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.IDVault
    public void putUserIDFile(String filePath, String password, String userName) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.IDVault
    public void putUserIDFile(String filePath, String password, String userName, String serverName) throws NotesException {
        throw notImplemented();
    }

    /**
     * The boolean result of either sync overload is never produced, because both throw before
     * returning.
     */
    @Override // lotus.domino.IDVault
    public boolean syncUserIDFile(String filePath, String password, String userName) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.IDVault
    public boolean syncUserIDFile(String filePath, String password, String userName, String serverName) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.IDVault
    public void resetUserPassword(String userName, String password) throws NotesException {
        throw notImplemented();
    }

    /**
     * The four-argument form takes a server name and a download count as well, yet it throws just
     * like the two-argument form.
     */
    @Override // lotus.domino.IDVault
    public void resetUserPassword(String serverName, String userName, String password, int downloadCount) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.IDVault
    public boolean isIDInVault(String userName) throws NotesException {
        throw notImplemented();
    }

    /**
     * Both presence checks throw rather than answering true or false, so the exception cannot be
     * read as "absent".
     */
    @Override // lotus.domino.IDVault
    public boolean isIDInVault(String userName, String serverName) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.IDVault
    public String getServerName() throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.IDVault
    public lotus.domino.UserID getUserID(String userName, String password) throws NotesException {
        throw notImplemented();
    }

    /**
     * The server-name variant also throws, so this class never creates a UserID.
     */
    @Override // lotus.domino.IDVault
    public lotus.domino.UserID getUserID(String userName, String password, String serverName) throws NotesException {
        throw notImplemented();
    }
}
