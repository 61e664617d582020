package app.cache.db;

/** Options for one cache engine. */
public class CacheOptions {
}
