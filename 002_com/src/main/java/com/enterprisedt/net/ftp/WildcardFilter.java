package com.enterprisedt.net.ftp;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts file names that match a pattern in which '*' stands for any run of characters and
 * '?' for any one character.
 */
public class WildcardFilter implements FileFilter {

    public static final char[] WILDCARD_CHARS = {'*', '?'};

    private final String pattern;

    public WildcardFilter(String pattern) {
        this.pattern = pattern;
    }

    public boolean accept(File file) {
        return accept(file.getName());
    }

    public boolean accept(String name) {
        return matches(name, 0, 0);
    }

    /**
     * n indexes the name and p the pattern. True when name from n on matches pattern from p on.
     */
    private boolean matches(String name, int n, int p) {
        if (p == pattern.length())
            return n == name.length();
        char c = pattern.charAt(p);
        if (c == '*') {
            // '*' tries every length, from zero characters up to the rest of the name. Example:
            // "*.txt" matches both "a.txt" and ".txt".
            for (int i = n; i <= name.length(); i++)
                if (matches(name, i, p + 1))
                    return true;
            return false;
        }
        // '?' needs exactly one character. Every other pattern character must equal the name's
        // character, case-sensitive; there is no way to match a literal '*' or '?'.
        return n < name.length() && (c == '?' || c == name.charAt(n)) && matches(name, n + 1, p + 1);
    }
}
