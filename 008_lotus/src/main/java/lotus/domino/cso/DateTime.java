package lotus.domino.cso;

/**
 * A date and time of a session.
 */
public class DateTime extends Base implements lotus.domino.DateTime {
}
