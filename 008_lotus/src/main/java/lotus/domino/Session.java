package lotus.domino;

/**
 * A session with a server or the local client: the root of every other object.
 */
public interface Session extends Base {
}
