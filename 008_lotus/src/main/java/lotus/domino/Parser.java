package lotus.domino;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML held by a lotus.domino object into a DOM document.
 */
public class Parser {

    private final boolean validate;

    public Parser(boolean validate) {
        this.validate = validate;
    }

    public org.w3c.dom.Document parse(Session session, InputSource source) throws IOException, NotesException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(validate);
            // No external entities; the external DTD is read only to validate against it.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", validate);
            return factory.newDocumentBuilder().parse(source);
        } catch (ParserConfigurationException | SAXException e) {
            throw new NotesException(4602, e.getMessage(), e);
        }
    }
}
