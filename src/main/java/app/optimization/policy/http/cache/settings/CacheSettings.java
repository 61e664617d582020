package app.optimization.policy.http.cache.settings;

/** Cache settings handed to request handlers. */
public class CacheSettings {
}
