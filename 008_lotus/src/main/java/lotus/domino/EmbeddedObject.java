package lotus.domino;

import java.util.Vector;

/**
 * An object embedded in a document or a rich text item: an attachment, an OLE object or a link.
 */
public interface EmbeddedObject extends Base {

    int activate(boolean bEdit) throws NotesException;

    void doVerb(String verb) throws NotesException;

    /**
     * Writes the embedded file to path on the local file system.
     */
    void extractFile(String path) throws NotesException;

    String getClassName() throws NotesException;

    /**
     * Size in bytes of the embedded file.
     */
    int getFileSize() throws NotesException;

    int getFileEncoding() throws NotesException;

    DateTime getFileCreated() throws NotesException;

    DateTime getFileModified() throws NotesException;

    String getName() throws NotesException;

    int getObject() throws NotesException;

    RichTextItem getParent() throws NotesException;

    String getSource() throws NotesException;

    int getType() throws NotesException;

    /**
     * The verbs for doVerb, as a Vector of String.
     */
    Vector getVerbs() throws NotesException;

    void remove() throws NotesException;
}
