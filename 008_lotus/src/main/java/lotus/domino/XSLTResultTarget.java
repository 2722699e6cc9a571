package lotus.domino;

import javax.xml.transform.stream.StreamResult;

/**
 * Where an XSLT transformation writes: set a writer, an output stream or a file's system id.
 */
public class XSLTResultTarget extends StreamResult {
}
