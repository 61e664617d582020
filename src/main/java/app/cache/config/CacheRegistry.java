package app.cache.config;

import java.util.HashMap;
import java.util.Map;

/** Cache entries in use, by key, and those still being filled. */
public class CacheRegistry {
    /** One cached object held open by the engine. */
    public static class CacheEntry {
        public boolean released;

        public void release() {
            released = true;
        }
    }

    public final Map<String, CacheEntry> entries = new HashMap<>();
    public final Map<String, CacheEntry> pending = new HashMap<>();
}
