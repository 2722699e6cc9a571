package lotus.domino.local;

import lotus.domino.NotesException;

/**
 * A rich text item of a document.
 */
public class RichTextItem extends NotesBase implements lotus.domino.RichTextItem {

	/**
	 * No handle yet; CheckObject fails until one exists.
	 */
	RichTextItem() throws NotesException {}
}
