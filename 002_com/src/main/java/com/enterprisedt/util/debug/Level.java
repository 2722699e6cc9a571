package com.enterprisedt.util.debug;

/**
 * Logging levels. A message is written when its level is at or below the level set on the
 * Logger, so OFF writes nothing and ALL writes everything.
 */
public class Level {

    /**
     * Levels compare by their int: with the Logger at INFO (4), DEBUG (5) is dropped and WARN (3)
     * is written.
     */
    public static final Level OFF = new Level(0, "OFF");
    public static final Level FATAL = new Level(1, "FATAL");
    public static final Level ERROR = new Level(2, "ERROR");
    static final Level WARN = new Level(3, "WARN");
    public static final Level INFO = new Level(4, "INFO");
    public static final Level DEBUG = new Level(5, "DEBUG");
    public static final Level ALL = new Level(6, "ALL");

    private final int level;
    private final String name;

    /**
     * Private, so only these constants exist.
     */
    private Level(int level, String name) {
        this.level = level;
        this.name = name;
    }

    /**
     * @return the level as an int; higher is more verbose
     */
    public int getLevel() {
        return level;
    }

    public String toString() {
        return name;
    }
}
