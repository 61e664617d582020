package app.config.policy.errors;

/** A request the proxy could not complete; code is -1 when there is no status to give. */
public class ProxyException extends Exception {
    public final int code;

    public ProxyException(String message, int code) {
        super(message);
        this.code = code;
    }
}
