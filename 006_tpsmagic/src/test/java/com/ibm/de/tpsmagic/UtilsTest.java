package com.ibm.de.tpsmagic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import lotus.domino.Base;
import lotus.domino.NotesException;
import lotus.domino.cso.Document;
import lotus.domino.cso.EmbeddedObject;
import lotus.domino.cso.IDVault;
import lotus.domino.cso.RemoteObjectServer;

class UtilsTest {

    @Test
    void shredRecyclesEachAndSwallowsNotesException() {
        List<String> recycled = new ArrayList<>();
        // Base works as a lambda here, so recycle is its only abstract method.
        Base good = () -> recycled.add("good");
        Base failing = () -> {
            recycled.add("failing");
            throw new NotesException(4000, "gone");
        };
        // null entries are skipped, and a NotesException from one recycle does not stop the rest,
        // so the last good still runs.
        Utils.shred(Arrays.asList(good, null, failing, good));
        assertEquals(Arrays.asList("good", "failing", "good"), recycled);
        // A null object and a null list are both no-ops.
        Utils.shred((Base) null);
        Utils.shred((List<Base>) null);
    }

    @Test
    void shredRecyclesLotusObjects() throws NotesException {
        RemoteObjectServer server = new RemoteObjectServer(1, 2, 100);
        Document doc = server.openDocument();
        EmbeddedObject a = server.attach(server.openDocument(), 1454, "a.txt", "a.txt", new byte[5]);
        // b is never passed to shred. It fails afterwards because doc, which it is attached to, is
        // recycled.
        EmbeddedObject b = server.attach(doc, 1454, "b.txt", "b.txt", new byte[7]);
        assertEquals(5, a.getFileSize());
        Utils.shred(Arrays.<Base>asList(a, new IDVault(), doc));
        assertThrows(NotesException.class, a::getFileSize);
        assertThrows(NotesException.class, b::getFileSize);
    }

    @Test
    void jsonGetters() {
        JsonObject o = JsonParser.parseString(
                "{\"s\":\"text\",\"n\":42,\"b\":true,\"bs\":\"true\",\"o\":{\"k\":1},\"nul\":null}").getAsJsonObject();
        assertEquals("text", Utils.getStringFromJson(o, "s"));
        // A number comes back as its text.
        assertEquals("42", Utils.getStringFromJson(o, "n"));
        assertNull(Utils.getStringFromJson(o, "missing"));
        assertEquals(42, Utils.getIntFromJson(o, "n"));
        assertNull(Utils.getIntFromJson(o, "missing"));
        assertThrows(NumberFormatException.class, () -> Utils.getIntFromJson(o, "s"));
        assertTrue(Utils.getElementFromJson(o, "o").isJsonObject());
        assertNull(Utils.getElementFromJson(o, "missing"));
        assertTrue(Utils.getBooleanFromJson(o, "b", false));
        // Only a JSON boolean reads as true. The string "true" and an object give false here.
        assertFalse(Utils.getBooleanFromJson(o, "bs", false));
        assertFalse(Utils.getBooleanFromJson(o, "o", false));
        // A missing key returns the given default, here null.
        assertNull(Utils.getBooleanFromJson(o, "missing", null));
        // An object read through the string getter throws instead of returning null.
        assertThrows(UnsupportedOperationException.class, () -> Utils.getStringFromJson(o, "o"));
    }
}
