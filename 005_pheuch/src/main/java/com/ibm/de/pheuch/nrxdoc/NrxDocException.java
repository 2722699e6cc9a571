/*
 * Checked exception carrying the message of a failed class load or member lookup.
 */
package com.ibm.de.pheuch.nrxdoc;

public class NrxDocException extends Exception {

    private static final String SOURCE_FILE = "NrxDocException.nrx";

    public NrxDocException(java.lang.String s) {
        super(s);
        return;
    }
}
