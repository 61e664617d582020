/*
 * Static helpers that join two strings or start a builder from one. A null in concat joins as the
 * text "null".
 */
package app.common.text.helpers;

/** String building helpers. */
public final class TextUtil {
    private TextUtil() {
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static StringBuilder builder(String s) {
        return new StringBuilder(s);
    }
}
