/*
 * Formats log messages and sends them to file appenders, filtered by one level that all loggers
 * share. Each Logger holds only its name. setLevel and addAppender change static state that every
 * instance sees, so messages logged before the level is raised or before an appender is added are
 * dropped. clearAppenders closes the files and detaches them.
 */
package com.enterprisedt.util.debug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Named logger. The level and the appenders are global: every logger writes to all appenders
 * added with addAppender, for messages at or below the level set with setLevel (OFF at start).
 */
public class Logger {

    /**
     * Volatile, so a level set on one thread is seen by loggers on other threads. OFF (0) is below
     * every message level used here, so nothing is written until setLevel is called.
     */
    private static volatile Level globalLevel = Level.OFF;

    /**
     * Copy-on-write list: log iterates a snapshot, so adding an appender while another thread
     * writes throws no ConcurrentModificationException.
     */
    private static final List<FileAppender> appenders = new CopyOnWriteArrayList<FileAppender>();

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        // Each call makes a new instance. A logger holds no state but its name, so two loggers
        // with the same name behave alike.
        return new Logger(name);
    }

    public static Logger getLogger(Class clazz) {
        return new Logger(clazz.getName());
    }

    public static void setLevel(Level level) {
        globalLevel = level;
    }

    public static void addAppender(FileAppender appender) {
        appenders.add(appender);
    }

    /**
     * Closes and removes all appenders.
     */
    public static void clearAppenders() {
        for (FileAppender appender : appenders)
            appender.close();
        appenders.clear();
    }

    public boolean isDebugEnabled() {
        return isEnabledFor(Level.DEBUG);
    }

    public void debug(String message) {
        log(Level.DEBUG, message, null);
    }

    public void debug(String message, Throwable t) {
        log(Level.DEBUG, message, t);
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void warn(String message) {
        log(Level.WARN, message, null);
    }

    public void warn(String message, Throwable t) {
        log(Level.WARN, message, t);
    }

    public void error(String message) {
        log(Level.ERROR, message, null);
    }

    public void error(String message, Throwable t) {
        log(Level.ERROR, message, t);
    }

    private boolean isEnabledFor(Level level) {
        // Example: with INFO (4) set, error (2) passes and debug (5) is dropped.
        return level.getLevel() <= globalLevel.getLevel();
    }

    private void log(Level level, String message, Throwable t) {
        // Returns before any date formatting when the level filters the message or no appender
        // exists.
        if (!isEnabledFor(level) || appenders.isEmpty())
            return;
        // Gives lines such as "INFO [name] <date> : message". A new SimpleDateFormat is made per
        // call because that class is not thread-safe and log may run on any thread.
        String line = level + " [" + name + "] "
            + new SimpleDateFormat("d MMM yyyy HH:mm:ss.SSS").format(new Date()) + " : " + message;
        for (FileAppender appender : appenders)
            appender.log(line, t);
    }
}
