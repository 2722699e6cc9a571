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
        List parts = new ArrayList();
        // The default delimiters are only space, tab, newline, carriage return and form feed. An
        // empty or all-blank string gives an empty array.
        StringTokenizer tokens = new StringTokenizer(str);
        while (tokens.hasMoreTokens())
            parts.add(tokens.nextToken());
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    /**
     * Splits at each separator; empty parts are kept.
     */
    public static String[] split(String str, char separator) {
        List parts = new ArrayList();
        int start = 0, i;
        while ((i = str.indexOf(separator, start)) >= 0) {
            parts.add(str.substring(start, i));
            start = i + 1;
        }
        // The last part is always added: "" gives [""], "a," gives ["a", ""], and "a,,b" gives
        // ["a", "", "b"].
        parts.add(str.substring(start));
        return (String[]) parts.toArray(new String[parts.size()]);
    }
}
