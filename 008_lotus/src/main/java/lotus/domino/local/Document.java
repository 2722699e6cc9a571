package lotus.domino.local;

import lotus.domino.NotesException;

/**
 * A document of a database.
 */
public class Document extends NotesBase implements lotus.domino.Document {

	/**
	 * Made without a handle or a session; CheckObject throws until a handle exists.
	 */
	Document() throws NotesException {}
}
