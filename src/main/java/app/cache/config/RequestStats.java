package app.cache.config;

/** Request counters of one cache engine. */
public class RequestStats {
}
