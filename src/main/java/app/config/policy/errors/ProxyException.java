package app.config.policy.errors;

/** A request the proxy could not complete. */
public class ProxyException extends Exception {
    public ProxyException(String message, int code) {
        super(message);
    }
}
