package lotus.domino;

import java.io.Reader;

import org.xml.sax.InputSource;

/**
 * Makes the XML input sources of the objects that hold XML (such as embedded files).
 */
public class NotesEntityResolver {

    /**
     * An input source over reader, named by name; doc is the document that holds it (may be null).
     */
    public static InputSource newEntityInputSource(Reader reader, Document doc, String name) {
        InputSource source = new InputSource(reader);
        // The system id names the source in parse errors and is the base for resolving relative
        // references.
        source.setSystemId(name);
        return source;
    }
}
