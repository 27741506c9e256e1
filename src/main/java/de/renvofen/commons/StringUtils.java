package de.renvofen.commons;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for null and for strings of whitespace only. */
    public static boolean isEmpty(String s) {
        // Also true for "", so callers need no separate emptiness check.
        return s == null || s.isBlank();
    }
}
