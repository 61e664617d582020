/*
 * Wraps data in a zip archive built in memory that holds a single entry named "payload", and
 * returns the archive bytes.
 */
package app.agent.platform.compression;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Packs a payload as a zip archive (Content-Type application/zip) holding one entry. */
public final class Compressor {
    private Compressor() {
    }

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("payload"));
            zip.write(data);
            zip.closeEntry();
        }
        // This runs after try-with-resources has closed the zip stream, which writes the archive's
        // central directory.
        return bytes.toByteArray();
    }
}
