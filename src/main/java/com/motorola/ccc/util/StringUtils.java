package com.motorola.ccc.util;

import java.util.Locale;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {
    private static final String MASK = "*******";

    private StringUtils() {
    }

    /**
     * Masks a value for logs: the last 7 characters become '*', or only the last one when the
     * value is shorter than 7. Null and "" are returned unchanged.
     */
    public static String obfuscate(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        int len = str.length();
        if (len < MASK.length()) {
            return str.substring(0, len - 1) + "*";
        }
        return str.substring(0, len - MASK.length()) + MASK;
    }

    public static long parseLong(String str, long def) {
        if (str == null) {
            return def;
        }
        try {
            return Long.parseLong(str.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int parseInt(String str, int def) {
        if (str == null) {
            return def;
        }
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** true for "true", false for "false" (any case), def otherwise. */
    public static boolean parseBoolean(String str, boolean def) {
        if ("true".equalsIgnoreCase(str)) {
            return true;
        }
        if ("false".equalsIgnoreCase(str)) {
            return false;
        }
        return def;
    }

    public static String toLowerCase(String str) {
        return str != null ? str.toLowerCase(Locale.ROOT) : null;
    }

    /** Two nulls are equal. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
