package app.http.cache;

/** The proxy's response cache; handlers are given it but this build caches nothing. */
public class ResponseCache {
}
