package lotus.domino;

/**
 * A database on a server or the local client.
 */
public interface Database extends Base {
}
