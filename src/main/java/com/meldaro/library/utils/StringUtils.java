/*
 * Blank means null, empty or whitespace only, so "  " is blank.
 */
package com.meldaro.library.utils;

public final class StringUtils {
    public static boolean isBlank(final String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
