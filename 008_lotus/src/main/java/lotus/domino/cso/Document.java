package lotus.domino.cso;

/**
 * A document of a database.
 */
public class Document extends Base implements lotus.domino.Document {
    private final Database database;

    Document(Database database) {
        // The database is the parent, so recycling it or its session invalidates this document.
        super(null, database);
        this.database = database;
    }

    public lotus.domino.Database getParentDatabase() {
        return this.database;
    }
}
