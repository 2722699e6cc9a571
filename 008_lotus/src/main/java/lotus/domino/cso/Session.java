package lotus.domino.cso;

import lotus.domino.JavaString;
import lotus.domino.NotesException;

/**
 * A session with a server, which speaks the given version of the remote protocol.
 */
public class Session extends Base implements lotus.domino.Session {
    private final long major;
    private final long minor;

    Session(long major, long minor) {
        this.major = major;
        this.minor = minor;
    }

    boolean isProtocolVersionAtLeast(long major, long minor) {
        // Compares major first and minor only on equal majors: at 3.2, (2, 9) and (3, 1) pass and
        // (3, 3) fails.
        return this.major > major || this.major == major && this.minor >= minor;
    }

    NotesException notSupported() {
        return new NotesException(4001, JavaString.getString("not_supported"));
    }
}
