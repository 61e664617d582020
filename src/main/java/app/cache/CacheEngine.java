package app.cache;

import app.cache.config.CacheRegistry;
import app.cache.db.CacheDatabase;

/** A running cache engine. */
public interface CacheEngine {
    /** Stops the engine; with flush, its database is written out first. */
    void close(boolean flush);

    CacheDatabase getDatabase();

    CacheRegistry getRegistry();
}
