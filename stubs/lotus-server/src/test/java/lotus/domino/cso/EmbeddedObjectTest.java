package lotus.domino.cso;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lotus.domino.NotesException;
import lotus.domino.XSLTResultTarget;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/**
 * cso.EmbeddedObject against the remote object server stand-in (it runs here, as the stand-in builds after
 * 008_lotus).
 */
class EmbeddedObjectTest {

    private static final String TEXT = "0123456789abcdefghijklmnopqrstuvwxyz\n".repeat(70);

    @Test
    void extractsTheWholeFileInChunksAndReadsItBack(@TempDir Path dir) throws Exception {
        RemoteObjectServer server = new RemoteObjectServer(1, 2, 1000);
        byte[] content = TEXT.getBytes(StandardCharsets.US_ASCII);
        EmbeddedObject eo = server.attach(server.openDocument(), 1454, "notes.txt", "c:\\notes.txt", content);

        Path out = dir.resolve("out.txt");
        eo.extractFile(out.toString());
        assertArrayEquals(content, Files.readAllBytes(out));

        Set<String> before = tempFiles();
        try (InputStream in = eo.getInputStream()) {
            assertArrayEquals(content, in.readAllBytes());
        }
        Set<String> temp = tempFiles();
        temp.removeAll(before);
        assertEquals(1, temp.size());
        try (Reader r = eo.getReader()) {
            assertEquals(TEXT, new BufferedReader(r).lines().collect(Collectors.joining("\n", "", "\n")));
        }

        eo.recycle();
        assertEquals(4375, assertThrows(NotesException.class, eo::getFileSize).id);
        assertFalse(tempFiles().containsAll(temp));
    }

    private static Set<String> tempFiles() {
        return new HashSet<>(Arrays.asList(new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.matches("eo\\d+"))));
    }

    @Test
    void removeAndTheDocumentsRecycleEndTheObjects() throws Exception {
        RemoteObjectServer server = new RemoteObjectServer(2, 0, 4);
        Document doc = server.openDocument();
        RichTextItem body = server.openRichTextItem(doc);
        EmbeddedObject inDoc = server.attach(doc, 1454, "a.bin", "/tmp/a.bin", new byte[10]);
        EmbeddedObject inBody = server.attach(body, 1453, "b.bin", "/tmp/b.bin", new byte[3]);

        inBody.remove();
        inBody.remove();
        assertEquals(4376, assertThrows(NotesException.class, inBody::getFileSize).id);

        doc.recycle();
        assertEquals(4375, assertThrows(NotesException.class, inDoc::getFileSize).id);
    }

    @Test
    void parsesAndTransformsXmlContent() throws Exception {
        RemoteObjectServer server = new RemoteObjectServer(1, 2, 5);
        byte[] xml = "<order><item>pen</item><item>ink</item></order>".getBytes(StandardCharsets.US_ASCII);
        EmbeddedObject eo = server.attach(server.openDocument(), 1454, "order.xml", "order.xml", xml);
        assertEquals(2, eo.parseXML(false).getElementsByTagName("item").getLength());

        String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:output method='text'/><xsl:template match='/'><xsl:value-of select='count(//item)'/>"
                + "</xsl:template></xsl:stylesheet>";
        XSLTResultTarget result = new XSLTResultTarget();
        StringWriter out = new StringWriter();
        result.setWriter(out);
        eo.transformXML(new InputSource(new StringReader(xsl)), result);
        assertEquals("2", out.toString());
        eo.recycle();
    }

    @Test
    void aServerBelowProtocol12IsRefused(@TempDir Path dir) {
        RemoteObjectServer server = new RemoteObjectServer(1, 1, 1000);
        EmbeddedObject eo = server.attach(server.openDocument(), 1454, "a.bin", "a.bin", new byte[10]);
        assertEquals(4001, assertThrows(NotesException.class, () -> eo.extractFile(dir.resolve("a").toString())).id);
        assertFalse(Files.exists(dir.resolve("a")));
    }
}
