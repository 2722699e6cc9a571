package lotus.domino;

import java.util.Vector;

/**
 * A calendar in a mail database: its entries, notices and invitations, read and written as iCalendar text.
 */
public interface NotesCalendar extends Base {

    /**
     * uid is the iCalendar UID; the ByUNID and ByNoteID lookups take a different, document-level
     * key.
     */
    NotesCalendarEntry getEntry(String uid) throws NotesException;

    NotesCalendarNotice getNoticeByUNID(String unid) throws NotesException;

    NotesCalendarEntry getEntryByUNID(String unid) throws NotesException;

    NotesCalendarEntry getEntryByNoteID(String noteId) throws NotesException;

    /**
     * Returns the range as iCalendar text; getEntries returns the same range as entry objects.
     */
    String readRange(DateTime start, DateTime end) throws NotesException;

    /**
     * skipCount and maxReturn page through the range: skip that many entries, return at most that
     * many.
     */
    String readRange(DateTime start, DateTime end, int skipCount, int maxReturn) throws NotesException;

    Vector getEntries(DateTime start, DateTime end) throws NotesException;

    Vector getEntries(DateTime start, DateTime end, int skipCount, int maxReturn) throws NotesException;

    NotesCalendarEntry createEntry(String iCalendar) throws NotesException;

    Vector getNewInvitations() throws NotesException;

    /**
     * start and since are both DateTime; since bounds which invitations count as new.
     */
    Vector getNewInvitations(DateTime start, DateTime since) throws NotesException;

    String getApptunidFromUID(String uid) throws NotesException;

    String getApptunidFromUID(String uid, boolean option) throws NotesException;

    boolean getAutoSendNotices() throws NotesException;

    boolean getActAsDbOwner() throws NotesException;

    boolean getAutoRemoveProcessedNotices() throws NotesException;

    int getReadRangeMask1() throws NotesException;

    int getReadRangeMask2() throws NotesException;

    int getEntriesProcessed() throws NotesException;

    int getReadXLotusPropsOutputLevel() throws NotesException;

    /**
     * These switches are state of the calendar object and apply to the calls made after them.
     */
    void setAutoSendNotices(boolean flag) throws NotesException;

    void setActAsDbOwner(boolean flag) throws NotesException;

    void setAutoRemoveProcessedNotices(boolean flag) throws NotesException;

    DateTime getUntilTime() throws NotesException;

    void setReadRangeMask1(int mask) throws NotesException;

    void setReadRangeMask2(int mask) throws NotesException;

    void setReadXLotusPropsOutputLevel(int level) throws NotesException;

    String getRecurrenceID(DateTime dateTime) throws NotesException;
}
