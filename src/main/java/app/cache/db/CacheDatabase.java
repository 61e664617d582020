package app.cache.db;

import app.config.policy.SchedulerBackend;

/** The cache's index, synced by a scheduled task while the engine runs. This build keeps no index. */
public class CacheDatabase {
    /** The periodic sync task; cancelled and cleared when the engine is torn down. */
    public SchedulerBackend.TaskHandle taskHandle;

    public void sync() {
    }
}
