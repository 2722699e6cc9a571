package com.enterprisedt.util.debug;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Appends log lines to a file.
 */
public class FileAppender {

    private final PrintWriter out;

    /**
     * Opens the file for appending.
     *
     * @param file path of the log file
     * @throws IOException if the file cannot be opened
     */
    public FileAppender(String file) throws IOException {
        // Opened in append mode so existing lines are kept; text is written as UTF-8.
        out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
    }

    /**
     * Synchronized so a line and its stack trace are not interleaved with another thread's output.
     */
    synchronized void log(String line, Throwable t) {
        out.println(line);
        if (t != null)
            t.printStackTrace(out);
        // Flushed per line. PrintWriter throws no IOException, so write failures go unreported.
        out.flush();
    }

    synchronized void close() {
        out.close();
    }
}
