package lotus.domino.cso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import lotus.domino.NotesException;

import org.junit.jupiter.api.Test;

class NotImplementedTest {

    @Test
    void idVaultUserIdAndCalendarAnswerNotImplemented() {
        assertEquals(4000, assertThrows(NotesException.class, () -> new IDVault().getUserID("u", "p")).id);
        assertEquals(4000, assertThrows(NotesException.class, () -> new UserID().getUserName()).id);
        NotesCalendar calendar = new NotesCalendar() {
        };
        assertEquals(4000, assertThrows(NotesException.class, () -> calendar.readRange(null, null)).id);
    }
}
