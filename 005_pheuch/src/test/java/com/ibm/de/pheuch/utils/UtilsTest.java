/*
 * Tests JarSupport unpacking, listing, listener events and refusal of bad input, plus the order
 * SortedVector keeps on insert. jar writes a zip in which each non-directory entry holds "text of
 * " plus its name. Events records what each listener receives, so assertions can compare file
 * contents and event sequences exactly.
 */
package com.ibm.de.pheuch.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {
    @TempDir
    Path tmp;

    /**
     * Names ending in '/' become directory entries and get no data.
     */
    private File jar(String name, String... entries) throws Exception {
        File f = tmp.resolve(name).toFile();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(f.toPath()))) {
            for (String e : entries) {
                out.putNextEntry(new ZipEntry(e));
                if (!e.endsWith("/"))
                    out.write(("text of " + e).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return f;
    }

    /** Records the events a JarSupport fires. */
    static class Events implements JarListener {
        /**
         * Each event is stored as "id:detail", with the entry name for unpack events and the ok
         * flag for the done event.
         */
        final List<String> seen = new ArrayList<>();

        public void unpackJarFile(JarEvent evt) {
            seen.add(evt.id + ":" + evt.getZipEntry().getName());
        }

        public void jarFileDone(JarEvent evt) {
            seen.add(evt.id + ":" + evt.isOk());
        }
    }

    @Test
    void unpacksListsAndChecksAJar() throws Exception {
        JarSupport js = new JarSupport(jar("small.jar", "META-INF/", "META-INF/MANIFEST.MF", "a/", "a/b.txt", "c.txt"));
        Events events = new Events(), second = new Events(), removed = new Events();
        // removed is registered and then removed before unpacking, so it must see no events;
        // events and second must both see the same sequence.
        js.addJarListener(removed);
        js.addJarListener(events);
        js.addJarListener(second);
        js.removeJarListener(removed);
        File dest = tmp.resolve("out").toFile();
        js.unpack(dest);

        assertEquals("text of a/b.txt", Files.readString(dest.toPath().resolve("a/b.txt")));
        assertEquals("text of c.txt", Files.readString(dest.toPath().resolve("c.txt")));
        // Directory entries fire no unpack event, and the done event comes last with true.
        assertEquals(List.of(JarEvent.UNZIP + ":META-INF/MANIFEST.MF", JarEvent.UNZIP + ":a/b.txt",
                JarEvent.UNZIP + ":c.txt", JarEvent.DONE + ":true"), events.seen);
        assertEquals(events.seen, second.seen);
        assertEquals(List.of(), removed.seen);
        // list returns only file entries, in the order they were written to the zip.
        assertArrayEquals(new String[] { "META-INF/MANIFEST.MF", "a/b.txt", "c.txt" }, js.list());
        assertTrue(js.isPureJar());
    }

    @Test
    void refusesAnEntryOutsideTheFolderAndAFileThatIsNoJar() throws Exception {
        // The entry "../evil.txt" would land outside the target folder. unpack must throw
        // UNPACK_ERROR, create no file in tmp, and still end with a done event carrying false.
        JarSupport js = new JarSupport(jar("evil.jar", "../evil.txt"));
        Events events = new Events();
        js.addJarListener(events);
        JarFileException e = assertThrows(JarFileException.class, () -> js.unpack(tmp.resolve("out").toFile()));
        assertEquals(JarFileException.UNPACK_ERROR, e.reason);
        assertFalse(Files.exists(tmp.resolve("evil.txt")));
        assertEquals(JarEvent.DONE + ":false", events.seen.get(events.seen.size() - 1));

        // A plain text file is not a zip, so listing it fails with INVALID_FILE.
        Path text = Files.writeString(tmp.resolve("no.jar"), "no zip");
        e = assertThrows(JarFileException.class, () -> new JarSupport(text.toFile()).list());
        assertEquals(JarFileException.INVALID_FILE, e.reason);
    }

    /** An int ordered by value. */
    record Num(int n) implements Comparable {
        /**
         * Both comparisons cast their argument to Num, so only Num values may be inserted next to
         * each other.
         */
        public boolean lessEqual(Comparable o) {
            return n <= ((Num) o).n;
        }

        public boolean equal(Comparable o) {
            return n == ((Num) o).n;
        }
    }

    @Test
    void sortedVectorInsertKeepsItsElementsInOrder() {
        SortedVector v = new SortedVector();
        // The input holds duplicates (1, 3 and 9) as well as both extremes, so the expected result
        // checks that equal elements are all kept and the ends are placed correctly.
        int[] in = { 5, 3, 9, 1, 7, 3, 8, 2, 6, 0, 4, 9, 1 };
        for (int n : in)
            v.insert(new Num(n));
        int[] out = v.stream().mapToInt(o -> ((Num) o).n()).toArray();
        assertArrayEquals(new int[] { 0, 1, 1, 2, 3, 3, 4, 5, 6, 7, 8, 9, 9 }, out);
    }
}
