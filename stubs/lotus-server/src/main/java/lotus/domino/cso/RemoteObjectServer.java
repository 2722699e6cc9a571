// Stand-in for the remote object server: it holds embedded files and serves their content in chunks.
package lotus.domino.cso;

import java.util.Arrays;

import lotus.domino.corba.EmbeddedData;
import lotus.domino.corba.IEmbeddedObject;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;

/**
 * A server that speaks protocol version major.minor and hands out file content chunkSize bytes at a time. It
 * opens sessions, their databases and documents, and attaches files to documents and rich text items; it lives
 * in the package of the client objects it hands out.
 */
public class RemoteObjectServer {
    private final long major;
    private final long minor;
    private final int chunkSize;
    private int handles = 0;

    public RemoteObjectServer(long major, long minor, int chunkSize) {
        this.major = major;
        this.minor = minor;
        this.chunkSize = chunkSize;
    }

    /**
     * A document in a database of a new session.
     */
    public Document openDocument() {
        return new Document(new Database(new Session(this.major, this.minor)));
    }

    public RichTextItem openRichTextItem(Document doc) {
        return new RichTextItem(doc);
    }

    /**
     * Attaches content as a file named name (taken from source) to parent, a Document or a RichTextItem, and
     * returns the client's object for it, which knows only the name until it asks for the rest.
     */
    public EmbeddedObject attach(Base parent, int type, String name, String source, byte[] content) {
        return new EmbeddedObject(parent, name, new EmbeddedFile(type, name, source, content));
    }

    private class EmbeddedFile implements IEmbeddedObject {
        private final int handle = ++handles;
        private final int type;
        private final String name;
        private final String source;
        private final byte[] content;
        private boolean removed = false;

        EmbeddedFile(int type, String name, String source, byte[] content) {
            this.type = type;
            this.name = name;
            this.source = source;
            this.content = content;
        }

        private void live() {
            if (this.removed) {
                throw new OBJECT_NOT_EXIST();
            }
        }

        /**
         * Activation and verbs need the object's application, which a server has not.
         */
        public int activate(boolean bEdit) {
            throw new NO_IMPLEMENT();
        }

        public void doVerb(String verb) {
            throw new NO_IMPLEMENT();
        }

        public byte[] getFile(IntHolder down, BooleanHolder done) {
            live();
            int from = down.value;
            int to = Math.min(this.content.length, from + chunkSize);
            down.value = to;
            done.value = to == this.content.length;
            return Arrays.copyOfRange(this.content, from, to);
        }

        public int getFileSize() {
            live();
            return this.content.length;
        }

        public int getObjectHdl() {
            return this.handle;
        }

        /**
         * A file has no verbs.
         */
        public String[] getVerbs() {
            return new String[0];
        }

        public void remove() {
            this.removed = true;
        }

        public EmbeddedData getData() {
            live();
            return new EmbeddedData(this, "", this.source, this.type, this.name);
        }
    }
}
