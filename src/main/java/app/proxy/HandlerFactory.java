package app.proxy;

/** Makes request handlers; the proxy's one is a HandlerPool. */
public interface HandlerFactory {
}
