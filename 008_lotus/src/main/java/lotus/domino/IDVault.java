package lotus.domino;

/**
 * The ID vault: user ID files kept on a server.
 */
public interface IDVault extends Base {

    /**
     * Every vault operation comes as a pair: one form without serverName and one that names the
     * server explicitly.
     */
    void getUserIDFile(String filePath, String password, String userName) throws NotesException;

    void getUserIDFile(String filePath, String password, String userName, String serverName) throws NotesException;

    /**
     * The reverse of getUserIDFile: the file at filePath goes to the vault.
     */
    void putUserIDFile(String filePath, String password, String userName) throws NotesException;

    void putUserIDFile(String filePath, String password, String userName, String serverName) throws NotesException;

    boolean syncUserIDFile(String filePath, String password, String userName) throws NotesException;

    boolean syncUserIDFile(String filePath, String password, String userName, String serverName) throws NotesException;

    void resetUserPassword(String userName, String password) throws NotesException;

    /**
     * Unlike the other overloads, this form takes serverName first, then userName and the new
     * password.
     */
    void resetUserPassword(String serverName, String userName, String password, int downloadCount) throws NotesException;

    boolean isIDInVault(String userName) throws NotesException;

    boolean isIDInVault(String userName, String serverName) throws NotesException;

    String getServerName() throws NotesException;

    UserID getUserID(String userName, String password) throws NotesException;

    UserID getUserID(String userName, String password, String serverName) throws NotesException;
}
