package lotus.domino.local;

import java.util.HashMap;
import java.util.Map;

import lotus.domino.NotesException;

/**
 * A session of the local client: it keeps the object made for each native handle.
 */
public class Session extends NotesBase implements lotus.domino.Session {
	/**
	 * Keyed by native handle; every access holds this session's lock.
	 */
	private final Map<Long, lotus.domino.Base> objects = new HashMap<Long, lotus.domino.Base>();

	Session() throws NotesException {}

	synchronized void register(long handle, lotus.domino.Base object) {
		// Registering the same handle again replaces the earlier object.
		objects.put(handle, object);
	}

	synchronized void forget(long handle) {
		objects.remove(handle);
	}

	/**
	 * The object of a native handle; null for handle 0 or a handle that no object holds.
	 */
	synchronized lotus.domino.Base FindOrCreate(long handle) {
		return objects.get(handle);
	}
}
