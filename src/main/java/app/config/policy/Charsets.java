/*
 * Names the charsets the agent uses and gives null-tolerant string tests.
 */
package app.config.policy;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Character sets and the small string tests that go with them. */
public final class Charsets {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
    /** HTTP header bytes. */
    public static final Charset HEADERS = StandardCharsets.ISO_8859_1;

    private Charsets() {
    }

    /**
     * Two nulls count as equal, and a null never equals a non-null string.
     */
    public static boolean areEqual(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            return a == b;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * Unlike isNotEmpty, a string made only of whitespace, such as " ", fails this test. isBlank
     * requires Java 11 or later.
     */
    public static boolean hasText(String s) {
        return s != null && !s.isBlank();
    }
}
