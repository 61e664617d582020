package com.mobophiles.cacheengine;

import android.content.Context;
import android.content.res.Resources;

import org.slf4j.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.config.policy.LoggerFactory;
import app.config.policy.paths.MoboPaths;

/** Files the cache engine keeps outside the apk. */
public class CacheUtilities {

    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(CacheUtilities.class.getSimpleName());

    /**
     * The YAML file that MoboConfigInstance reads. Until an asset is copied out it names the
     * directory the copy goes to.
     */
    public static String g_yamlPath = System.getProperty("java.io.tmpdir");

    /**
     * Copies the named asset out of the apk. When {@code path} is a directory the copy is placed
     * in it under the asset's name, otherwise {@code path} is the file itself. An existing file is
     * kept unless {@code overwrite} is set. Either way g_yamlPath then names the file.
     */
    public static void moveAssetToDirectory(final Resources resources, final String assetName, final String path, final boolean overwrite) throws IOException {
        File target = new File(path);
        if (target.isDirectory()) {
            target = new File(target, assetName);
        }
        if (overwrite || !target.exists()) {
            LOG.debug("Copying asset {} to {}", assetName, target);
            try (InputStream in = resources.getAssets().open(assetName);
                 OutputStream out = new FileOutputStream(target)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        }
        g_yamlPath = target.getPath();
    }

    /**
     * Sets the client's runtime directory (MoboPaths.BIN_DIR) under the app's files directory, or
     * under its external files directory when saving to the SD card.
     */
    public static void setMoboPaths(final Context context, final boolean saveToSdcard) {
        final File base = saveToSdcard ? context.getExternalFilesDir(null) : context.getFilesDir();
        final File binDir = new File(base, "mobo");
        binDir.mkdirs();
        MoboPaths.BIN_DIR = new MoboPaths(binDir.getPath());
    }
}
