/*
 * Holds the lines of one documentation comment in a Rexx indexed string keyed 1 to count,
 * appending through addLine and reading the lines back in insertion order.
 */
package com.ibm.de.pheuch.nrxdoc;

import netrexx.lang.Rexx;

public class Comment {

    protected netrexx.lang.Rexx lines = Rexx.toRexx("");

    protected netrexx.lang.Rexx count = new Rexx((byte) 0);

    private static final netrexx.lang.Rexx ONE = new Rexx(1);

    private static final netrexx.lang.Rexx ZERO = new Rexx(0);

    private static final String SOURCE_FILE = "Comment.nrx";

    public Comment() {
        super();
    }

    public Comment(netrexx.lang.Rexx zeile) {
        this();
        addLine(zeile);
    }

    /**
     * Increments count before storing, so the first line goes under key 1.
     */
    public void addLine(netrexx.lang.Rexx line) {
        count = count.OpAdd(null, ONE);
        lines.getnode(count).leaf = line;
    }

    public int size() {
        return count.toint();
    }

    public netrexx.lang.Rexx[] getLines() {
        java.lang.Object x = null;
        netrexx.lang.Rexx[] result = null;
        int z = (count.OpAdd(null, ZERO)).toint();
        netrexx.lang.Rexx i = new Rexx((byte) 0);

        result = new netrexx.lang.Rexx[count.toint()];
        for (; (z > 0); z--) {

            result[i.toint()] = lines.getnode(i.OpAdd(null, ONE)).leaf;

            i = i.OpAdd(null, ONE);
        }
        return result;
    }

    /**
     * Takes a 1-based index, matching the keys used by addLine.
     */
    public netrexx.lang.Rexx getLine(int i) {
        return lines.getnode(new Rexx(i)).leaf;
    }
}
