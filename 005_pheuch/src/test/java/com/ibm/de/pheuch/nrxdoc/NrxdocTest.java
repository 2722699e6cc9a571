/*
 * Runs nrxdoc's main as a separate java process with the test classpath on .nrx sources and checks
 * the HTML pages, links and messages it produces. run waits with no time limit, requires exit code
 * 0 even in the error cases, and returns the combined output. read loads pages as ISO-8859-1. The
 * first test also scans every generated page so that links, anchors and tag balance are checked
 * across the whole output.
 */
package com.ibm.de.pheuch.nrxdoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs nrxdoc's main in a child JVM (it may exit, and it keeps its packages in a static list) on
 * the .nrx sources under src/test/nrx, whose compiled classes are demo.Greeter and demo.Counter.
 */
class NrxdocTest {
    /**
     * A relative path, resolved against the test JVM's working directory, which the child inherits
     * because run sets no directory.
     */
    private static final String NRX = "src/test/nrx";

    @TempDir
    Path tmp;

    private static String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), nrxdoc.class.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that prints a lot cannot stall on a full
        // pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output serves as the failure message, so a non-zero exit shows what the child
        // printed.
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    private static String read(Path p) throws Exception {
        // ISO-8859-1 maps every byte to a char, so reading a page never fails, whatever bytes it
        // holds.
        return Files.readString(p, StandardCharsets.ISO_8859_1);
    }

    @Test
    void documentsTwoClassesOfOnePackageWithLinksThatResolve() throws Exception {
        Path doc = tmp.resolve("doc");
        // Greeter.nrx and more/Counter.nrx sit in different folders, but both classes are in
        // package demo, so they share one package page.
        run(doc.toString(), NRX + "/demo/Greeter.nrx", NRX + "/demo/more/Counter.nrx");

        String greeter = read(doc.resolve("demo.Greeter.HTML"));
        String counter = read(doc.resolve("demo.Counter.HTML"));
        assertTrue(greeter.contains("<h1>Class Greeter</h1>"), greeter);
        assertTrue(greeter.contains("<a href=\"#greet(String)\"><b>greet</b></a>(String)"), greeter);
        assertTrue(greeter.contains("Greets someone and counts it."), greeter);
        assertTrue(greeter.contains("<dt> who <dd> the one to greet"), greeter);
        assertTrue(greeter.contains("<dd><code>public String greet(String)</code>\n</dl>"), greeter);
        assertTrue(greeter.contains("<dd><code>public String toString()</code>"), greeter);
        assertTrue(greeter.contains("<dd><code>private String greeting</code>"), greeter);
        // The Greeter page must link to the Counter page at its _top_ anchor.
        assertTrue(greeter.contains("<a href=\"demo.Counter.HTML#_top_\">demo.Counter</a>"), greeter);
        assertTrue(counter.contains("<a href=\"#reset(int,int)\"><b>reset</b></a>(int, int)"), counter);
        assertTrue(counter.contains("<dd><code>public void reset(int,int)</code>"), counter);
        assertTrue(counter.contains("<dd> calls so far"), counter);
        assertTrue(read(doc.resolve("Pkg-demo.HTML")).contains("<a href=\"demo.Greeter.HTML#_top_\">Greeter</a>"));
        assertTrue(read(doc.resolve("PackageIndex.HTML")).contains("<a href=\"Pkg-demo.HTML#_top_\">demo</a>"));
        // The images folder must hold exactly 14 files.
        assertEquals(14, doc.resolve("images").toFile().list().length);

        // every link and image resolves, and the tags that need an end tag are closed
        Pattern ref = Pattern.compile("(?:href|src)=\"([^\"#]*)(?:#([^\"]*))?\"");
        // In the pattern, group 1 is the file part before '#' and group 2 the anchor, and an empty
        // file part means the same page. For example, href="#greet(String)" gives group 1 "" and
        // group 2 "greet(String)", which must appear on this page as <a name="greet(String)">.
        for (File f : doc.toFile().listFiles(File::isFile)) {
            String page = read(f.toPath());
            Matcher m = ref.matcher(page);
            while (m.find()) {
                Path target = m.group(1).isEmpty() ? f.toPath() : doc.resolve(m.group(1));
                assertTrue(Files.exists(target), f.getName() + ": " + m.group());
                if (m.group(2) != null)
                    assertTrue(read(target).contains("<a name=\"" + m.group(2) + "\">"), f.getName() + ": " + m.group());
            }
            // Lowercasing counts upper-case tags too. Splitting with limit -1 keeps trailing empty
            // parts, so parts minus one equals the number of matches; for "<b>x</b>" both splits
            // give 2 parts. The "[ >]" after the name keeps "<b" from matching "<body".
            String lower = page.toLowerCase();
            for (String tag : new String[] { "a", "b", "h1", "pre", "dl", "menu", "code", "i", "title" })
                assertEquals(lower.split("<" + tag + "[ >]", -1).length, lower.split("</" + tag + ">", -1).length,
                        f.getName() + ": <" + tag + ">");
        }
    }

    @Test
    void optionsChooseSourcesAndPages() throws Exception {
        Path all = tmp.resolve("all");
        // -r makes nrxdoc descend into more/ and find Counter.nrx, and -noindex leaves out
        // PackageIndex.HTML.
        run("-r", "-noindex", all.toString(), NRX);
        assertTrue(Files.exists(all.resolve("demo.Greeter.HTML")));
        assertTrue(Files.exists(all.resolve("demo.Counter.HTML")));
        assertTrue(Files.exists(all.resolve("Pkg-demo.HTML")));
        assertFalse(Files.exists(all.resolve("PackageIndex.HTML")));

        Path top = tmp.resolve("top");
        // Without -r only Greeter.nrx directly under demo is read. -nopackage leaves out the
        // package page, and the package index is absent as well.
        run("-nopackage", top.toString(), NRX + "/demo");
        assertTrue(Files.exists(top.resolve("demo.Greeter.HTML")));
        assertFalse(Files.exists(top.resolve("demo.Counter.HTML")));
        assertFalse(Files.exists(top.resolve("Pkg-demo.HTML")));
        assertFalse(Files.exists(top.resolve("PackageIndex.HTML")));
    }

    @Test
    void aScriptWithoutClassIsDocumentedAsTheClassOfItsFileName() throws Exception {
        // nrxdoc has the main method that a compiled script has
        Path script = tmp.resolve("nrxdoc.nrx");
        // The script's package line and its file name make the class
        // com.ibm.de.pheuch.nrxdoc.nrxdoc, which is on the classpath, so the page is named after
        // it.
        Files.writeString(script, "package com.ibm.de.pheuch.nrxdoc\nsay 'hi'\n");
        run(tmp.resolve("doc").toString(), script.toString());
        assertTrue(Files.exists(tmp.resolve("doc/com.ibm.de.pheuch.nrxdoc.nrxdoc.HTML")));
    }

    @Test
    void oneArgumentPrintsTheUsage() throws Exception {
        // A lone argument makes nrxdoc print its usage, still exit with 0, and write nothing into
        // the folder.
        String out = run(tmp.toString());
        assertTrue(out.contains("Usage: java com.ibm.de.pheuch.nrxdoc.nrxdoc [options] docDir"), out);
        assertEquals(0, tmp.toFile().list().length);
    }

    @Test
    void aClassNotOnTheClasspathGivesItsErrorLine() throws Exception {
        Path src = tmp.resolve("Missing.nrx");
        // No compiled demo.Missing exists on the classpath, so nrxdoc reports the error for that
        // file and writes no page for it.
        Files.writeString(src, "package demo\nclass Missing\n  method run\n");
        String out = run(tmp.resolve("doc").toString(), src.toString());
        assertTrue(out.contains("Error analysing file: " + src), out);
        assertTrue(out.contains("Could not find demo.Missing.class"), out);
        assertFalse(Files.exists(tmp.resolve("doc/demo.Missing.HTML")));

        Path open = tmp.resolve("Open.nrx");
        // The doc comment is never closed. The message names only the file name, while the earlier
        // error line shows the full path.
        Files.writeString(open, "package demo\nclass Greeter\n/** never closed\n");
        out = run(tmp.resolve("doc").toString(), open.toString());
        assertTrue(out.contains("Unexpected end of file: Open.nrx"), out);
    }
}
