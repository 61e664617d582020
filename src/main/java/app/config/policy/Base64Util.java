/*
 * Wraps java.util.Base64's basic codec. decode throws IllegalArgumentException on characters
 * outside the standard alphabet, line breaks included.
 */
package app.config.policy;

import java.util.Base64;

/** Standard Base64 without line breaks. */
public final class Base64Util {
    private Base64Util() {
    }

    public static byte[] decode(String s) {
        return Base64.getDecoder().decode(s);
    }

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
