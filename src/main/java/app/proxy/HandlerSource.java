package app.proxy;

/** Keeps the connections' handlers and lists; the proxy's one is a HandlerPool. */
public interface HandlerSource {
}
