/*
 * Wraps a remote embedded-object reference whose parent is a Document or a RichTextItem. Actions
 * such as activate, verbs and file size go to the remote object, while class name, source, type
 * and name come from an EmbeddedData snapshot that is loaded once, on demand. Each forwarding call
 * first passes through validate, which rejects a removed object. The content is offered as a
 * Reader, InputStream or SAX InputSource by first copying it in chunks into a cached temp file,
 * which later readers reuse. markInvalid deletes that file and its directory, and XML parsing and
 * XSLT use the session reached through the parent's database.
 */
package lotus.domino.cso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Vector;

import lotus.domino.JavaString;
import lotus.domino.NotesEntityResolver;
import lotus.domino.NotesException;
import lotus.domino.Parser;
import lotus.domino.Processor;
import lotus.domino.XSLTResultTarget;
import lotus.domino.corba.EmbeddedData;
import lotus.domino.corba.IEmbeddedObject;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.IntHolder;
import org.xml.sax.InputSource;

public class EmbeddedObject extends Base implements lotus.domino.EmbeddedObject {
    /**
     * Remote handle used by every forwarding call; markInvalid sets it to null under the object
     * lock.
     */
    private transient IEmbeddedObject rObject;
    /**
     * The constructors set exactly one of lRT and lDoc, depending on the parent's type. getSession
     * and getInputSource use whichever one is non-null.
     */
    private transient RichTextItem lRT = null;
    private transient Document lDoc = null;
    /**
     * Volatile so that a remove on one thread is seen by validate on another; once true, validate
     * throws 4376 and remove returns at once.
     */
    private transient volatile boolean deleted = false;
    /**
     * The first constructor supplies this snapshot; otherwise it stays null until validate(true)
     * fetches it with rObject.getData().
     */
    private transient EmbeddedData embedD = null;
    /**
     * Set only by the second constructor; getName returns it without any remote call.
     */
    private transient String name = null;
    /**
     * Named lazily by getTempFile and shared by getReader and getInputStream, so both read the
     * same extracted copy.
     */
    private transient File tempFile;

    /**
     * Any parent that is not a Document is cast to RichTextItem, so a parent of another type
     * raises ClassCastException here.
     */
    EmbeddedObject(Base parent, EmbeddedData embD) {
        super(embD.embedObject, parent);
        if (parent instanceof Document) {
            this.lDoc = (Document) parent;
        } else {
            this.lRT = (RichTextItem) parent;
        }
        this.embedD = embD;
        this.rObject = this.embedD.embedObject;
        this.tempFile = null;
    }

    /**
     * This constructor leaves embedD null, so the first getter that needs it triggers a remote
     * getData call.
     */
    EmbeddedObject(Base parent, String oName, IEmbeddedObject rev) {
        super(rev, parent);
        if (parent instanceof Document) {
            this.lDoc = (Document) parent;
        } else {
            this.lRT = (RichTextItem) parent;
        }
        this.name = oName;
        this.rObject = rev;
        this.tempFile = null;
    }

    @Override // lotus.domino.EmbeddedObject
    public int activate(boolean bEdit) throws NotesException {
        validate(false);
        return this.rObject.activate(bEdit);
    }

    @Override // lotus.domino.EmbeddedObject
    public void doVerb(String verb) throws NotesException {
        validate(false);
        this.rObject.doVerb(STR(verb));
    }

    @Override // lotus.domino.EmbeddedObject
    public void extractFile(String path) throws NotesException {
        validate(false);
        // The chunked download needs protocol 1.2 or later; older sessions get the session's
        // notSupported exception instead.
        if (getSession().isProtocolVersionAtLeast(1L, 2L)) {
            try {
                // The remote getFile updates these holders on each call. The loop writes every
                // chunk it returns and stops once done becomes true, so an empty object still
                // takes one call.
                IntHolder down = new IntHolder(0);
                BooleanHolder done = new BooleanHolder(false);
                FileOutputStream outf = new FileOutputStream(path);
                while (!done.value) {
                    outf.write(this.rObject.getFile(down, done));
                }
                outf.close();
                return;
            } catch (IOException e) {
                // Any IOException, whether from opening the path or from a write, is reported as
                // NotesException 4068.
                throw new NotesException(4068, JavaString.getString("detach_failed"), e);
            }
        } else {
            throw getSession().notSupported();
        }
    }

    @Override // lotus.domino.EmbeddedObject
    public String getClassName() throws NotesException {
        validate(true);
        return this.embedD.className;
    }

    @Override // lotus.domino.EmbeddedObject
    public int getFileSize() throws NotesException {
        validate(false);
        return this.rObject.getFileSize();
    }

    @Override // lotus.domino.EmbeddedObject
    public int getFileEncoding() throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.EmbeddedObject
    public lotus.domino.DateTime getFileCreated() throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.EmbeddedObject
    public lotus.domino.DateTime getFileModified() throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.EmbeddedObject
    public String getName() throws NotesException {
        // A name from the constructor is returned before validate runs, so it is still available
        // after remove.
        if (this.name != null) {
            return this.name;
        }
        validate(true);
        return this.embedD.name;
    }

    @Override // lotus.domino.EmbeddedObject
    public int getObject() throws NotesException {
        validate(false);
        return this.rObject.getObjectHdl();
    }

    @Override // lotus.domino.EmbeddedObject
    public lotus.domino.RichTextItem getParent() throws NotesException {
        // Null when the object was built with a Document parent.
        return this.lRT;
    }

    @Override // lotus.domino.EmbeddedObject
    public String getSource() throws NotesException {
        validate(true);
        return this.embedD.src;
    }

    @Override // lotus.domino.EmbeddedObject
    public int getType() throws NotesException {
        validate(true);
        return this.embedD.type;
    }

    @Override // lotus.domino.EmbeddedObject
    public Vector getVerbs() throws NotesException {
        validate(false);
        return Utils.strArrayToVector(this.rObject.getVerbs());
    }

    @Override // lotus.domino.EmbeddedObject
    public void remove() throws NotesException {
        // A second remove does nothing. deleted is set only after the remote remove returns, so if
        // that call throws, the object stays usable.
        if (this.deleted) {
            return;
        }
        this.rObject.remove();
        this.deleted = true;
    }

    @Override // lotus.domino.cso.Base
    public String toString() {
        try {
            // Any exception from getName becomes a null result.
            return getName();
        } catch (Exception e) {
            return null;
        }
    }

    @Override // lotus.domino.cso.Base
    void markInvalid() throws NotesException {
        // Takes the same lock as validate's lazy load, so the snapshot fetch and the invalidation
        // do not interleave.
        synchronized (this) {
            this.rObject = null;
            this.lRT = null;
            this.lDoc = null;
            cleanupTempFile();
            super.markInvalid();
        }
    }

    private void validate(boolean getD) throws NotesException {
        // The removed-object check comes before Base's checkValid, so a removed object reports
        // 4376.
        if (this.deleted) {
            throw new NotesException(4376, JavaString.getString("object_deleted"));
        }
        checkValid();
        // Checked once without the lock and again inside it, so concurrent callers fetch the
        // snapshot only once.
        if (getD && this.embedD == null) {
            synchronized (this) {
                if (this.embedD == null) {
                    this.embedD = this.rObject.getData();
                }
            }
        }
    }

    /**
     * Creates a new private directory in java.io.tmpdir, names the file "eo2343tm" inside it,
     * and caches it. The file is not created here, only named.
     */
    private File getTempFile() {
        if (this.tempFile == null) {
            File dir;
            try {
                // A failure here becomes an unchecked IllegalStateException, so it is not caught
                // by the FileNotFoundException handlers in the readers.
                dir = Files.createTempDirectory("eo").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            this.tempFile = new File(dir, "eo2343tm");
        }
        return this.tempFile;
    }

    private void cleanupTempFile() {
        try {
            if (this.tempFile != null) {
                if (this.tempFile.exists()) {
                    this.tempFile.delete();
                }
                // The directory is deleted after its file because File.delete fails on a non-empty
                // directory. Exceptions are swallowed so that markInvalid still reaches
                // super.markInvalid.
                this.tempFile.getParentFile().delete();
                this.tempFile = null;
            }
        } catch (Exception e) {
        }
    }

    public Reader getReader() throws NotesException {
        try {
            File f = getTempFile();
            // The content is extracted only while the file is absent, so later readers reuse the
            // bytes already on disk without downloading again.
            if (!f.exists()) {
                extractFile(f.getAbsolutePath());
            }
            return new FileReader(f);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public InputSource getInputSource() throws NotesException {
        Document doc = null;
        if (this.lDoc != null) {
            doc = this.lDoc;
        } else if (this.lRT != null) {
            // The document is the rich text item's parent. It stays null if markInvalid has
            // cleared both links.
            doc = (Document) this.lRT.getParent();
        }
        // toString supplies the object's name, or null if getName fails, to label the entity
        // source.
        return NotesEntityResolver.newEntityInputSource(getReader(), doc, toString());
    }

    public InputStream getInputStream() throws NotesException {
        try {
            File f = getTempFile();
            if (!f.exists()) {
                extractFile(f.getAbsolutePath());
            }
            return new FileInputStream(f);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private Session getSession() throws NotesException {
        Session session = null;
        if (this.lDoc != null) {
            // The session is found by walking from the document to its database and then to the
            // database's parent.
            session = (Session) ((Database) this.lDoc.getParentDatabase()).getParent();
        } else if (this.lRT != null) {
            session = (Session) ((Database) this.lRT.getParent().getParentDatabase()).getParent();
        }
        return session;
    }

    public org.w3c.dom.Document parseXML(boolean doValidate) throws IOException, NotesException {
        // getInputSource extracts the content to the temp file first if it is not already there.
        return new Parser(doValidate).parse(getSession(), getInputSource());
    }

    public void transformXML(Object thing, XSLTResultTarget result) throws NotesException {
        new Processor().process(getSession(), getInputSource(), thing, result);
    }
}
