package lotus.domino;

/**
 * A date and time.
 */
public interface DateTime extends Base {
}
