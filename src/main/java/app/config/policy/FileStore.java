package app.config.policy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Files by name in the app's private data directory. */
public class FileStore {
    /** The start sets it to the app's files directory. */
    public static File directory = new File(System.getProperty("java.io.tmpdir"));

    public static boolean exists(String name) {
        return new File(directory, name).isFile();
    }

    public static byte[] readBytes(String name) throws IOException {
        return Files.readAllBytes(new File(directory, name).toPath());
    }

    public static void writeBytes(String name, byte[] bytes) throws IOException {
        Files.write(new File(directory, name).toPath(), bytes);
    }

    public static boolean delete(String name) {
        return new File(directory, name).delete();
    }
}
