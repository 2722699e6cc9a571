package lotus.domino.local;

import lotus.domino.NotesException;

/**
 * A date and time.
 */
public class DateTime extends NotesBase implements lotus.domino.DateTime {

	/**
	 * No handle and no registration with a session; CheckObject fails on such an object.
	 */
	DateTime() throws NotesException {}
}
