package app.common.remote.cache;

/** A cache of the authorization service's responses. */
public interface ResponseCache {

    /** Told of the responses the cache holds; the VPN controller is one. */
    interface Listener {
    }
}
