// Stand-in for another program's log class: a log file that also receives System.out and System.err.
package com.ibm.iDoctor.util.log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

public class Log
{
    private static Log current = null;
    private static PrintStream savedOut = null;
    private static PrintStream savedErr = null;

    private final PrintStream file;

    private Log(PrintStream file)
    {
        this.file = file;
    }

    /**
     * Opens the log file fileName in the folder vendor/product under the user's home (appending
     * to it or starting it anew), writes a line with the title, and copies what goes to
     * System.out and System.err into it as chosen.
     */
    public static synchronized Log on(String vendor, String product, String fileName, boolean append,
            String title, boolean copyOut, boolean copyErr) throws FileNotFoundException
    {
        restore();
        File dir = new File(new File(System.getProperty("user.home"), vendor), product);
        dir.mkdirs();
        PrintStream file = new PrintStream(new FileOutputStream(new File(dir, fileName), append), true);
        file.println(title + " log started " + new Date());
        current = new Log(file);
        savedOut = System.out;
        savedErr = System.err;
        if (copyOut)
            System.setOut(new PrintStream(new Both(savedOut, file), true));
        if (copyErr)
            System.setErr(new PrintStream(new Both(savedErr, file), true));
        return current;
    }

    /** Ends the current line of the log. */
    public void println()
    {
        file.println();
    }

    /** Gives System.out and System.err back and closes the log file. */
    public static synchronized void restore()
    {
        if (current == null)
            return;
        System.setOut(savedOut);
        System.setErr(savedErr);
        current.file.close();
        current = null;
    }

    /** Writes to the console stream and to the log file. */
    private static class Both extends OutputStream
    {
        private final OutputStream console;
        private final OutputStream file;

        Both(OutputStream console, OutputStream file)
        {
            this.console = console;
            this.file = file;
        }

        @Override
        public void write(int b) throws IOException
        {
            console.write(b);
            file.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            console.write(b, off, len);
            file.write(b, off, len);
        }

        @Override
        public void flush() throws IOException
        {
            console.flush();
            file.flush();
        }
    }
}
