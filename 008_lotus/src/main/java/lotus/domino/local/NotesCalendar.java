/*
 * Backs a calendar with a native handle. Lookups by appointment id, UNID or note id, and entry
 * creation, return handles that the session's FindOrCreate turns into entry or notice objects.
 * Range reads and invitation queries return a string or Vector straight from native code. Settings
 * are numbered properties, with each setter writing the same id its getter reads. Every public
 * method calls CheckObject first, and no method here synchronizes.
 */
package lotus.domino.local;

import java.util.Vector;

import lotus.domino.NotesException;

public class NotesCalendar extends NotesBase implements lotus.domino.NotesCalendar {
	
	private native long NgetEntry(String apptUNID);
	private native long NgetEntryByUNID(String UNID);
	private native long NgetEntryByNoteID(String noteID);
	
	/**
	 * The public readRange and getEntries overloads pass their startNum and num arguments in these
	 * last two positions.
	 */
	private native String NreadRange(lotus.domino.DateTime startTimeDate, lotus.domino.DateTime endTimeDate, int readRangeMask1, int readRangeMask2);
	
	private native long NcreateEntry(String extractString, int createFlag);
	
	private native Vector NgetEntries(lotus.domino.DateTime startTimeDate, lotus.domino.DateTime endTimeDate, int readRangeMask1, int readRangeMask2);
	private native long NgetNoticeByUNID(String UNID);
	
	private native Vector NgetNewInvitations(lotus.domino.DateTime since, lotus.domino.DateTime until);
	private native String NgetApptunidFromUID(String iCalUID, int mode);
	
	private native String NgetRecurrenceID(lotus.domino.DateTime date);
	
	NotesCalendar() throws NotesException {}
	
	NotesCalendar(Session sess, long handle) throws NotesException { 
		super(handle, 96, sess);
	}
	
	public lotus.domino.NotesCalendarEntry getEntry(String id) throws NotesException {
		
		CheckObject();
		return (lotus.domino.NotesCalendarEntry)session.FindOrCreate(NgetEntry(id));
	}
	
	public lotus.domino.NotesCalendarNotice getNoticeByUNID(String id) throws NotesException {
		
		CheckObject();
		return (lotus.domino.NotesCalendarNotice)session.FindOrCreate(NgetNoticeByUNID(id));
	}
	
	public lotus.domino.NotesCalendarEntry getEntryByUNID(String id) throws NotesException {
		
		CheckObject();
		return (lotus.domino.NotesCalendarEntry)session.FindOrCreate(NgetEntryByUNID(id));
	}
	
	public lotus.domino.NotesCalendarEntry getEntryByNoteID(String id) throws NotesException {
		
		CheckObject();
		return (lotus.domino.NotesCalendarEntry)session.FindOrCreate(NgetEntryByNoteID(id));
	}
	
	public Vector getEntries(lotus.domino.DateTime startTimeDate, lotus.domino.DateTime endTimeDate) throws NotesException {
		
		CheckObject();
		// Without paging arguments the call passes 0 and -1, in the same slots that the
		// four-argument form fills with startNum and num.
		return NgetEntries(startTimeDate, endTimeDate, 0, -1);
	}
	
	public Vector getEntries(lotus.domino.DateTime startTimeDate, lotus.domino.DateTime endTimeDate, int startNum, int num) throws NotesException {
		
		CheckObject();
		return NgetEntries(startTimeDate, endTimeDate, startNum, num);
	}
	
	public String readRange(lotus.domino.DateTime startTimeDate, lotus.domino.DateTime endTimeDate) throws NotesException {
		
		CheckObject();
		return NreadRange(startTimeDate, endTimeDate, 0, -1);
	}
	
	public String readRange(lotus.domino.DateTime startTimeDate, lotus.domino.DateTime endTimeDate, int startNum, int num) throws NotesException {
		
		CheckObject();
		return NreadRange(startTimeDate, endTimeDate, startNum, num);
	}
	
	public lotus.domino.NotesCalendarEntry createEntry(String extractString) throws NotesException {
	
		CheckObject();
		// Delegates with create flag 0, so CheckObject runs once here and once more in the
		// delegate.
		return createEntry(extractString, 0);
	}
	
	public lotus.domino.NotesCalendarEntry createEntry(String extractString, int createFlag) throws NotesException {
	
		CheckObject();
		return (lotus.domino.NotesCalendarEntry)session.FindOrCreate(NcreateEntry(extractString, createFlag));
	}
	
	public Vector getNewInvitations() throws NotesException {
	
		CheckObject();
		// Null bounds are passed through unchanged to the native query.
		return  NgetNewInvitations(null, null);
	}
	
	public Vector getNewInvitations(lotus.domino.DateTime since, lotus.domino.DateTime until) throws NotesException {
	
		CheckObject();
		return  NgetNewInvitations(since, until);
	}
	
	public String getApptunidFromUID(String iCalendarUID) throws NotesException {
	
		CheckObject();
		return  NgetApptunidFromUID(iCalendarUID, 0);
	}
	
	public String getApptunidFromUID(String iCalendarUID, boolean checkPrimaryOnly) throws NotesException {
	
		CheckObject();
		// The mode passed is 0 for the one-argument form, 1 when checkPrimaryOnly is true and 2
		// when it is false, so the one-argument form is not the same call as passing false.
		if (checkPrimaryOnly) {
			return  NgetApptunidFromUID(iCalendarUID, 1);
		} else {
			return  NgetApptunidFromUID(iCalendarUID, 2);
		}
	}
	
	public boolean getAutoSendNotices() throws NotesException{
		CheckObject();
		// The getter and setter pairs share ids 6434, 6439, 6440, 6438, 6444 and 6441, so any
		// change to an id must be made in both methods of its pair.
		return PropGetBool(6434);
	}
	
	public boolean getActAsDbOwner() throws NotesException{
		CheckObject();
		return PropGetBool(6439);			
	}
	
	public boolean getAutoRemoveProcessedNotices() throws NotesException{
		CheckObject();
		return PropGetBool(6440);
	}
	
	public lotus.domino.DateTime getUntilTime() throws NotesException{
		CheckObject();	
		// The native date value is mapped to a DateTime through FindOrCreate; this setting has no
		// setter here.
		return (DateTime)session.FindOrCreate(PropGetDate(6436));
	}
	
	public int getReadRangeMask1() throws NotesException{
		CheckObject();	
		return PropGetInt(6438);
	}
	
	public int getReadRangeMask2() throws NotesException{
		CheckObject();	
		return PropGetInt(6444);
	}
	
	public int getEntriesProcessed() throws NotesException{
		CheckObject();	
		// Read-only here, since no setter writes id 6445.
		return PropGetInt(6445);
	}
	
	public int getReadXLotusPropsOutputLevel() throws NotesException{
		CheckObject();	
		return PropGetInt(6441);
	}
	
	public void setAutoSendNotices(boolean value) throws NotesException{
		
		CheckObject();
		PropSetBool(6434, value);
	}
	
	public void setActAsDbOwner(boolean value) throws NotesException{
		
		CheckObject();
		PropSetBool(6439, value);
	}
	
	public void setAutoRemoveProcessedNotices(boolean value) throws NotesException{
		
		CheckObject();
		PropSetBool(6440, value);
	}
	
	public void setReadRangeMask1(int value) throws NotesException{
		CheckObject();	
		PropSetInt(6438, value);
	}
	
	public void setReadRangeMask2(int value) throws NotesException{
		CheckObject();	
		PropSetInt(6444, value);
	}
	
	public void setReadXLotusPropsOutputLevel(int value) throws NotesException{
		CheckObject();	
		PropSetInt(6441, value);
	}
	
	public String getRecurrenceID(lotus.domino.DateTime date) throws NotesException {
	
		CheckObject();
		return NgetRecurrenceID(date);
	}
}
