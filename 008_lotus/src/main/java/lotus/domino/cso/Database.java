package lotus.domino.cso;

/**
 * A database of a session.
 */
public class Database extends Base implements lotus.domino.Database {
    private final Session session;

    Database(Session session) {
        // The session is also the parent, so recycling it invalidates this database.
        super(null, session);
        this.session = session;
    }

    public lotus.domino.Session getParent() {
        return this.session;
    }
}
