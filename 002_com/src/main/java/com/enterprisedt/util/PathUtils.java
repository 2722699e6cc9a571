package com.enterprisedt.util;

/**
 * Splits and joins remote paths, whose separator is '/'.
 */
public class PathUtils {

    /**
     * @return the directory part of the path ("/" for a file in the root), or null if it has none
     */
    public static String getDirectoryName(String path) {
        int i = path.lastIndexOf('/');
        if (i < 0)
            return null;
        // "/a" gives "/", "a/b" gives "a", and a trailing slash in "a/" gives "a".
        return i == 0 ? "/" : path.substring(0, i);
    }

    /**
     * @return the part of the path after its last '/'
     */
    public static String getFileName(String path) {
        // With no '/' the whole path is returned; "a/" gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Joins a directory and a relative path with one '/' between them.
     */
    public static String combine(String dir, String path) {
        // A null or empty dir returns path unchanged. For other cases, "/a" and "b" give "/a/b".
        if (dir == null || dir.length() == 0)
            return path;
        return dir.endsWith("/") ? dir + path : dir + "/" + path;
    }
}
