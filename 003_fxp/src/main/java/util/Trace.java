package util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Trace/Log entries
 * <p>
 * isActive() returns whether tracing is active or not.
 * <p>
 * To activate tracing, add the "-Dcom.ibm.ssh.trace=true" VM argument where
 * you launch your application.
 */
public class Trace {

    // Constants
    public static final String PROPERTY_TRACING = "com.ibm.ssh.trace";
    /**
     * Higher numbers are more severe; a message shows when its level is at or above TRACE_LEVEL.
     */
    public static final int LEVEL_ERROR = 50;
    public static final int LEVEL_WARN = 25;
    public static final int LEVEL_INFO = 10;
    public static final int LEVEL_ALL = 0;

    // Tracing options
    private static boolean TRACE_OPTION = false;
    /**
     * Nothing shown ever changes this from zero (LEVEL_ALL), so once tracing is on every level
     * check passes.
     */
    private static int TRACE_LEVEL = 0;

    // Tags
    private static final String TEXT_ERROR = " ERROR ";
    private static final String TEXT_INFO = " INFO  ";
    private static final String TEXT_WARN = " WARN  ";
    private static final String SECTIONBREAK = "================================================================================";
    private static final String SUBSECTION = "------------------------------------------------------------";

    // Static variable
    private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    // String builder..
    private static StringBuilder BUILDER = new StringBuilder();

    /**
     * Check system property com.ibm.ssh.trace.
     */
    static {
        // Read once when the class loads; changing the property afterwards has no effect.
        TRACE_OPTION = Boolean.parseBoolean(System.getProperty(PROPERTY_TRACING, "false"));
    }

    /**
     * Get active state.
     */
    public static boolean isActive() {
        return TRACE_OPTION;
    }

    /**
     * Log entry only if level is set to the actual level or lower.
     *
     * @param level : such as Trace.LEVEL_INFO
     * @param message : your message to log
     */
    public static void log(int level, String message) {
        // Only the three named levels print; any other value, LEVEL_ALL included, passes this
        // check and is then dropped quietly.
        if (!TRACE_OPTION || !(TRACE_LEVEL <= level) || message == null) {
            return;
        }
        switch (level) {
        case LEVEL_INFO:
            logInternal(TEXT_INFO, message);
            break;

        case LEVEL_WARN:
            logInternal(TEXT_WARN, message);
            break;
        case LEVEL_ERROR:
            logInternal(TEXT_ERROR, message);
            break;
        default:
            break;
        }
    }

    /**
     * Log an exception message with its stack trace.
     */
    public static void logError(Exception exe) {
        if (!TRACE_OPTION || !(TRACE_LEVEL <= LEVEL_ERROR) || exe == null) {
            return;
        }
        // A null exception message shows up as the text "null".
        logInternal(TEXT_ERROR, exe.getMessage());
        // The stack trace goes to standard error, while the message line goes to standard output.
        exe.printStackTrace();
    }

    /**
     * Log information messages.
     */
    public static void logInfo(String message) {
        if (!TRACE_OPTION || !(TRACE_LEVEL <= LEVEL_INFO) || message == null) {
            return;
        }
        logInternal(TEXT_INFO, message);
    }

    /**
     * Internal utility to write a timestamped, prefixed message to standard output.
     */
    private static void logInternal(String prefix, String message) {
        // Timestamp format: yyyy-MM-dd HH:mm:ss.SSS
        long dtm = System.currentTimeMillis();
        // The shared builder and formatter are guarded together so concurrent calls don't mix
        // their text.
        synchronized (BUILDER) {
            BUILDER.setLength(0);
            BUILDER.append(SDF.format(new Date(dtm)));
            BUILDER.append(prefix);
            BUILDER.append(message);
            System.out.println(BUILDER.toString());
        }
    }

    /**
     * Log each line of the message as a separate entry.
     *
     * @param level : such as Trace.LEVEL_INFO
     * @param message : your message to log
     */
    public static void logMultiLine(int level, String message) {
        // This checks against LEVEL_INFO rather than the given level, and log() checks each line
        // again.
        if (!TRACE_OPTION || !(TRACE_LEVEL <= LEVEL_INFO) || message == null) {
            return;
        }
        // Splits on LF or CRLF; trailing empty lines are dropped, but empty lines in the middle
        // are logged as empty entries.
        String[] splitter = message.split("\\r?\\n");
        for (String line : splitter) {
            log(level, line);
        }
    }

    /**
     * Log a warning message.
     */
    public static void logWarn(String message) {
        if (!TRACE_OPTION || !(TRACE_LEVEL <= LEVEL_WARN) || message == null) {
            return;
        }
        logInternal(TEXT_WARN, message);
    }

    /**
     * Make an appropriate section break.
     */
    public static void newSection() {
        // Breaks ignore the level and print whenever tracing is on.
        if (!TRACE_OPTION) {
            return;
        }
        System.out.println(SECTIONBREAK);
    }

    /**
     * Make an appropriate subsection break.
     */
    public static void newSubSection() {
        if (!TRACE_OPTION) {
            return;
        }
        System.out.println(SUBSECTION);
    }

}
