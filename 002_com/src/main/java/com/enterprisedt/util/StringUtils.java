package com.enterprisedt.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * Splits a string into its words.
     *
     * @param str string to split
     * @return the parts between runs of white space, none of them empty
     */
    public static String[] split(String str) {
        return split(new StringTokenizer(str));
    }

    /**
     * Splits a string at a separator.
     *
     * @param str string to split
     * @param token separator
     * @return the parts between the separators, none of them empty
     */
    public static String[] split(String str, char token) {
        return split(new StringTokenizer(str, String.valueOf(token)));
    }

    private static String[] split(StringTokenizer tokens) {
        List parts = new ArrayList();
        while (tokens.hasMoreTokens())
            parts.add(tokens.nextToken());
        return (String[])parts.toArray(new String[parts.size()]);
    }
}
