package lotus.domino;

/**
 * A notice (invitation, reschedule, ...) of a calendar.
 */
public interface NotesCalendarNotice extends Base {
}
