/*
 * Checks GetOpt's option parsing, mostly through its main, whose stdout and stderr are captured
 * and compared with one printed "Option=<letter>,arg=<argument>" line per parsed option; the last
 * test drives an instance directly.
 */
package com.enterprisedt.util.getopt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class GetOptTest {

    /**
     * Swaps System.out and System.err for buffers and restores the real streams in finally, so a
     * throwing main leaves nothing redirected; returns {stdout, stderr}.
     */
    private String[] run(String... argv) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            GetOpt.main(argv);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Dropping carriage returns lets the expected text use bare \n where the line separator is
        // \r\n.
        return new String[] { o.toString().replace("\r", ""), e.toString().replace("\r", "") };
    }

    @Test
    void mainPrintsOptionsWithTheirArguments() {
        // In "ab:d::", b takes the next word as its argument, while d gets one only when attached,
        // so "-dy" gives y and a bare "-d" gives null.
        String[] r = run("ab:d::", "-a", "-b", "x", "-dy", "-d");
        assertEquals("Option=a,arg=null\nOption=b,arg=x\nOption=d,arg=y\nOption=d,arg=null\n", r[0]);
        assertEquals("", r[1]);
    }

    @Test
    void bundledLettersComeOneACall() {
        String[] r = run("abc", "-abc");
        assertEquals("Option=a,arg=null\nOption=b,arg=null\nOption=c,arg=null\n", r[0]);
    }

    @Test
    void unknownOptionIsReported() {
        String[] r = run("a", "-x", "-a", "-az");
        assertEquals("Option=?,arg=null\nOption=a,arg=null\nOption=a,arg=null\nOption=?,arg=null\n", r[0]);
        assertEquals("Unknown option 'x'.\nUnknown option 'z'.\n", r[1]);
    }

    @Test
    void optionMissingItsArgumentIsReported() {
        String[] r = run("b:", "-b");
        assertEquals("Option=?,arg=null\n", r[0]);
        assertEquals("Argument required for option 'b' but not found.\n", r[1]);
    }

    @Test
    void plainOperandIsInvalidSyntax() {
        GetOpt opt = new GetOpt("p", new String[] { "file", "-" }, "a");
        opt.setOpterr(false);
        assertEquals('?', opt.getopt());
        assertEquals('?', opt.getopt());
        assertEquals(-1, opt.getopt());
        // With opterr off, the messages are read from getErrorMessages, which joins them with no
        // separator.
        assertEquals("Invalid syntax 'file'.Invalid syntax '-'.", opt.getErrorMessages());
    }
}
