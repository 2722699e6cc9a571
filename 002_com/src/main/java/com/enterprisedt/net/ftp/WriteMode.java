package com.enterprisedt.net.ftp;

/**
 * How a transfer writes its destination file.
 */
public class WriteMode {

    /** Replace the destination */
    public static final WriteMode OVERWRITE = new WriteMode("OVERWRITE");

    /** Add to the end of the destination */
    public static final WriteMode APPEND = new WriteMode("APPEND");

    /** Carry on from where an earlier transfer of the same file stopped */
    public static final WriteMode RESUME = new WriteMode("RESUME");

    private String name;

    /**
     * Private, so the three constants are the only modes. toString gives their name.
     */
    private WriteMode(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
