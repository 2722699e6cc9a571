package com.enterprisedt.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public class StringUtils {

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
        parts.add(str.substring(start));
        return (String[]) parts.toArray(new String[parts.size()]);
    }
}
