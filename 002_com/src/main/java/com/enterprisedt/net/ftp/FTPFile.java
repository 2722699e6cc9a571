package com.enterprisedt.net.ftp;

import java.util.Date;

/**
 * One entry of a remote directory listing.
 */
public class FTPFile {

    /**
     * Kept so that toString gives back the listing line exactly as the server sent it.
     */
    private final String raw;
    private final String name;
    private final long size;
    private final boolean isDir;
    private final Date lastModified;
    /**
     * The fields below are not fixed at construction. They stay null or false until their setters
     * are called.
     */
    private String path;
    private String owner;
    private String group;
    private String permissions;
    private boolean isLink;
    private String linkedName;

    /**
     * @param raw the listing line as the server sent it
     * @param name file name
     * @param size size in bytes
     * @param isDir true for a directory
     * @param lastModified modification time, or null
     */
    public FTPFile(String raw, String name, long size, boolean isDir, Date lastModified) {
        this.raw = raw;
        this.name = name;
        this.size = size;
        this.isDir = isDir;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public long size() {
        return size;
    }

    public boolean isDir() {
        return isDir;
    }

    public Date lastModified() {
        return lastModified;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public void setLink(boolean isLink) {
        this.isLink = isLink;
    }

    public void setLinkedName(String linkedName) {
        this.linkedName = linkedName;
    }

    /**
     * This returns the raw listing line, not the name. Code that wants the name must call getName.
     */
    public String toString() {
        return raw;
    }
}
