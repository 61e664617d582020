package app.shared.protection.codec;

/** Conversions of numbers to wire bytes. */
public final class Converts {
    private Converts() {
    }

    /** Two bytes, big-endian (network order). */
    public static byte[] toBytes(short value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }
}
