/*
 * This is an abstract calendar base whose methods all throw the exception returned by Base's
 * notImplemented(). That holds for entry and notice lookup by UID, UNID or note ID, range reads as
 * text or as entry vectors, entry creation, invitations, and the flag, mask and output-level
 * accessors and mutators. A subclass inherits these throwing bodies unless it overrides each
 * method it needs. No state is kept, so there is no required call order.
 */
package lotus.domino.cso;

import java.util.Vector;

import lotus.domino.DateTime;
import lotus.domino.NotesException;

public abstract class NotesCalendar extends Base implements lotus.domino.NotesCalendar {
    @Override // lotus.domino.NotesCalendar
    public lotus.domino.NotesCalendarEntry getEntry(String uid) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public lotus.domino.NotesCalendarNotice getNoticeByUNID(String unid) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public lotus.domino.NotesCalendarEntry getEntryByUNID(String unid) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public lotus.domino.NotesCalendarEntry getEntryByNoteID(String noteId) throws NotesException {
        throw notImplemented();
    }

    /**
     * The two readRange overloads throw alike, so neither paging through skipCount and maxReturn
     * nor the unpaged form yields text.
     */
    @Override // lotus.domino.NotesCalendar
    public String readRange(DateTime start, DateTime end) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public String readRange(DateTime start, DateTime end, int skipCount, int maxReturn) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public Vector getEntries(lotus.domino.DateTime start, lotus.domino.DateTime end) throws NotesException {
        throw notImplemented();
    }

    /**
     * Like the unpaged form, the paged getEntries throws before any start, end, skip or maximum
     * argument is examined.
     */
    @Override // lotus.domino.NotesCalendar
    public Vector getEntries(DateTime start, DateTime end, int skipCount, int maxReturn) throws NotesException {
        throw notImplemented();
    }

    /**
     * Creating an entry from an iCalendar string always throws, so nothing is stored.
     */
    @Override // lotus.domino.NotesCalendar
    public lotus.domino.NotesCalendarEntry createEntry(String iCalendar) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public Vector getNewInvitations() throws NotesException {
        throw notImplemented();
    }

    /**
     * The ranged invitation lookup throws just as the no-argument form does.
     */
    @Override // lotus.domino.NotesCalendar
    public Vector getNewInvitations(lotus.domino.DateTime start, lotus.domino.DateTime since) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public String getApptunidFromUID(String uid) throws NotesException {
        throw notImplemented();
    }

    /**
     * The option flag makes no difference, because both overloads throw.
     */
    @Override // lotus.domino.NotesCalendar
    public String getApptunidFromUID(String uid, boolean option) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public boolean getAutoSendNotices() throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public boolean getActAsDbOwner() throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public boolean getAutoRemoveProcessedNotices() throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public int getReadRangeMask1() throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public int getReadRangeMask2() throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public int getEntriesProcessed() throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public int getReadXLotusPropsOutputLevel() throws NotesException {
        throw notImplemented();
    }

    /**
     * A setter throws without storing anything, so its matching getter cannot report the flag it
     * was given.
     */
    @Override // lotus.domino.NotesCalendar
    public void setAutoSendNotices(boolean flag) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public void setActAsDbOwner(boolean flag) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public void setAutoRemoveProcessedNotices(boolean flag) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public lotus.domino.DateTime getUntilTime() throws NotesException {
        throw notImplemented();
    }

    /**
     * Both mask setters and their getters throw, so a mask set here cannot be read back.
     */
    @Override // lotus.domino.NotesCalendar
    public void setReadRangeMask1(int mask) throws NotesException {
        throw notImplemented();
    }

    @Override // lotus.domino.NotesCalendar
    public void setReadRangeMask2(int mask) throws NotesException {
        throw notImplemented();
    }

    /**
     * The output level has no stored value; both its setter and its getter throw.
     */
    @Override // lotus.domino.NotesCalendar
    public void setReadXLotusPropsOutputLevel(int level) throws NotesException {
        throw notImplemented();
    }

    /**
     * The recurrence ID lookup throws for any DateTime, including null.
     */
    @Override // lotus.domino.NotesCalendar
    public String getRecurrenceID(lotus.domino.DateTime dateTime) throws NotesException {
        throw notImplemented();
    }
}
