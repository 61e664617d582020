package app.agent.core.errors;

/** A network or settings read that failed. */
public class NetworkException extends Exception {
    public NetworkException(String message) {
        super(message);
    }
}
