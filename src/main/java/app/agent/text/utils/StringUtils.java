/*
 * String helpers that accept null: isEmpty is true for null or zero length, and join delegates to
 * String.join.
 */
package app.agent.text.utils;

import java.util.Collection;

/** String predicates and joins. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean matchesIgnoreCase(String value, String expected) {
        // A null expected value also yields false, because equalsIgnoreCase returns false for
        // null.
        return value != null && value.equalsIgnoreCase(expected);
    }

    public static String join(Collection<String> parts, String separator) {
        return String.join(separator, parts);
    }
}
