package lotus.domino.cso;

import lotus.domino.JavaString;
import lotus.domino.NotesException;

/**
 * The root of the remote (cso) objects: the remote object it stands for, its parent, and whether it is still
 * valid. Recycling makes it invalid.
 */
public class Base implements lotus.domino.Base {
    /**
     * transient: the remote reference and the parent are not serialized.
     */
    private transient Object remote;
    private transient Base parent;
    /**
     * volatile, so a recycle on one thread is seen by checkValid on the others.
     */
    private transient volatile boolean invalid = false;

    Base() {
        this(null, null);
    }

    Base(Object remote, Base parent) {
        this.remote = remote;
        this.parent = parent;
    }

    @Override // lotus.domino.Base
    public void recycle() throws NotesException {
        markInvalid();
    }

    void markInvalid() throws NotesException {
        this.invalid = true;
        // The flag, not remote, marks invalidity; dropping the reference only releases it.
        this.remote = null;
    }

    /**
     * An object is valid until it or its parent is recycled.
     */
    void checkValid() throws NotesException {
        if (this.invalid) {
            throw new NotesException(4375, JavaString.getString("object_invalid"));
        }
        if (this.parent != null) {
            // Walks up to the root, so recycling any ancestor invalidates this object too.
            this.parent.checkValid();
        }
    }

    NotesException notImplemented() {
        return new NotesException(4000, JavaString.getString("not_implemented"));
    }

    /**
     * Remote calls take no null strings.
     */
    static String STR(String s) {
        // null becomes the empty string, so the remote side cannot tell the two apart.
        return s == null ? "" : s;
    }
}
