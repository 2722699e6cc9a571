/*
 * Forwards ID vault requests to native calls: fetching, storing and syncing a user's ID file,
 * resetting a password, checking whether a user's ID is in the vault, and opening a UserID
 * wrapper. Each public method calls CheckObject first, and the shorter overloads pass a null
 * server. The store, password-reset and getUserID methods hold this object's lock, while the
 * fetch, sync, lookup and server-name methods do not.
 */
package lotus.domino.local;

import lotus.domino.NotesException;

public class IDVault extends NotesBase implements lotus.domino.IDVault {
	
	private native void NgetIDFile(String idFileName, String userName, String password, String server);
	private native void NputIDFile(String idFileName, String userName, String password, String server);
	private native boolean NsyncIDFile(String idFileName, String userName, String password, String server);
	private native void NresetUserPassword(String vaultServerName, String userName, String password, int options);
	private native boolean NisIDInVault(String userName, String server);
	private native long NgetUserID(String userName, String password, String server);
	
	IDVault() throws NotesException {}
	
	IDVault(Session sess, long handle) throws NotesException { 
		super(handle, 114, sess);
	}
	
	public void getUserIDFile(String idFileName, String userName, String password) throws NotesException {
		CheckObject();		
		NgetIDFile(idFileName, userName, password, null);
	}
	public void getUserIDFile(String idFileName, String userName, String password, String server) throws NotesException {
		CheckObject();
		NgetIDFile(idFileName, userName, password, server);
	}
	
	public void putUserIDFile(String idFileName, String userName, String password) throws NotesException {
		synchronized(this){
			CheckObject();
			NputIDFile(idFileName, userName, password, null);
		}
	}
	public void putUserIDFile(String idFileName, String userName, String password, String server) throws NotesException {
		synchronized(this){
			CheckObject();
			NputIDFile(idFileName, userName, password, server);
		}
	}
	
	public boolean syncUserIDFile(String idFileName, String userName, String password) throws NotesException {
		CheckObject();
		return NsyncIDFile(idFileName, userName, password, null);
	}
	public boolean syncUserIDFile(String idFileName, String userName, String password, String server) throws NotesException {
		CheckObject();
		return NsyncIDFile(idFileName, userName, password, server);
	}
	
	public void resetUserPassword(String userName, String password) throws NotesException {
		synchronized(this){
			CheckObject();
			// The two-argument reset passes a null vault server name and the fixed options value
			// 1; the four-argument form passes its domain argument in the vault server name
			// position.
			NresetUserPassword(null, userName, password, 1);
		}
	}
	public void resetUserPassword(String userName, String password, String domain, int options) throws NotesException {
		synchronized(this){
			CheckObject();
			NresetUserPassword(domain, userName, password, options);
		}
	}
	
	public boolean isIDInVault(String userName) throws NotesException {
		CheckObject();		
		return NisIDInVault(userName, null);
	}
	
	public boolean isIDInVault(String userName, String server) throws NotesException {
		CheckObject();
		return NisIDInVault(userName, server);
	}
	
	public String getServerName() throws NotesException {
		CheckObject();
		// Reads the server name as a numbered property instead of through a native call of its
		// own.
		return PropGetString(6536);
	}
	
	public lotus.domino.UserID getUserID(String userName, String password) throws NotesException {
		synchronized(this){
			CheckObject();
			// The native call returns a handle, which FindOrCreate maps to an object that is then
			// cast to this package's UserID.
			return (UserID)session.FindOrCreate(NgetUserID(userName, password, null));
		}
	}
	
	public lotus.domino.UserID getUserID(String userName, String password, String server) throws NotesException {
		synchronized(this){
			CheckObject();
			return (UserID)session.FindOrCreate(NgetUserID(userName, password, server));
		}
	}
		
}
