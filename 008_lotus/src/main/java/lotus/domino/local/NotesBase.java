package lotus.domino.local;

import lotus.domino.JavaString;
import lotus.domino.NotesException;

/**
 * The root of the local objects: each wraps a handle of the native library, and reads and writes its
 * properties by number through it. The session maps handles back to their objects.
 */
public class NotesBase implements lotus.domino.Base {
	/**
	 * 0 means no native object; recycle sets it back to 0.
	 */
	private long handle;
	private int type;
	protected Session session;

	private native void Nrecycle();
	native long NGetParent();
	native String PropGetString(int prop);
	native String[] PropGetStringArray(int prop);
	native int PropGetInt(int prop);
	native boolean PropGetBool(int prop);
	native long PropGetDate(int prop);
	native long PropGetAdt(int prop);
	native void PropSetInt(int prop, int value);
	native void PropSetBool(int prop, boolean value);

	NotesBase() throws NotesException {}

	NotesBase(long handle, int type, Session sess) throws NotesException {
		this.handle = handle;
		this.type = type;
		this.session = sess;
		// sess must not be null; the handle registered here is removed again by recycle.
		sess.register(handle, this);
	}

	/**
	 * Throws once the object has no handle (recycled, or never made by the native side).
	 */
	void CheckObject() throws NotesException {
		if (handle == 0) {
			throw new NotesException(4375, JavaString.getString("object_invalid"));
		}
	}

	public void recycle() throws NotesException {
		// The lock makes the native release run at most once even under concurrent calls; later
		// calls do nothing.
		synchronized (this) {
			if (handle != 0) {
				Nrecycle();
				// Forget before clearing the handle: the map is keyed by it, and clearing first
				// would remove key 0 instead.
				session.forget(handle);
				handle = 0;
			}
		}
	}
}
