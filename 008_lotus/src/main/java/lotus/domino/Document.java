package lotus.domino;

/**
 * A document in a database.
 */
public interface Document extends Base {
}
