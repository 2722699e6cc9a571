/*
 * Wraps a native user ID handle and exposes its user name as a numbered property and its
 * encryption key names as a Vector.
 */
package lotus.domino.local;

import java.util.Vector;

import lotus.domino.NotesException;

public class UserID extends NotesBase implements lotus.domino.UserID {
	
	private native String[] NgetEncryptionKeys();
		
	UserID() throws NotesException {}
	
	UserID(Session sess, long handle) throws NotesException { 
		super(handle, 115, sess);
	}
	
	public Vector getEncryptionKeys() throws NotesException {
		
		Vector keys;
		CheckObject();
		
		String[] keyNames = NgetEncryptionKeys();
		// A null or empty array gives an empty Vector of capacity 0, while two names give capacity
		// 2, kept in array order.
		if (keyNames != null && keyNames.length > 0) {
			keys = new Vector(keyNames.length, 1);
			for (int i = 0; i < keyNames.length; i++) {
				keys.addElement(keyNames[i]);
			}
		} else {
			keys = new Vector(0);
		}
		return keys;
	}
	
	public String getUserName() throws NotesException{
		CheckObject();
		return PropGetString(6544);
	}
	
	
}
