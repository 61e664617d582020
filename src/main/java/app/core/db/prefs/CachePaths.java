package app.core.db.prefs;

import app.config.policy.paths.MoboPaths;

import java.io.File;

/** The cache engine's directory, under the client's binary directory. */
public final class CachePaths {
    public static String cacheDir;

    private CachePaths() {
    }

    public static void init() {
        cacheDir = new File(MoboPaths.BIN_DIR.path, "cache").getPath();
    }

    public static String getCacheDir() {
        return cacheDir;
    }
}
