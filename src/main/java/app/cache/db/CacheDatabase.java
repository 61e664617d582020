package app.cache.db;

import app.config.policy.SchedulerBackend;

import java.io.File;

/** The cache's index in its directory, synced by a scheduled task while the engine runs. */
public class CacheDatabase {
    public final File dir;
    /** The periodic sync task; cancelled and cleared when the engine is torn down. */
    public SchedulerBackend.TaskHandle taskHandle;
    public volatile long lastSync;

    public CacheDatabase(File dir) {
        this.dir = dir;
    }

    public void sync() {
        lastSync = System.currentTimeMillis();
    }
}
