package lotus.domino;

/**
 * An entry (meeting, appointment, ...) of a calendar.
 */
public interface NotesCalendarEntry extends Base {
}
