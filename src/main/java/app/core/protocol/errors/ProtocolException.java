package app.core.protocol.errors;

/** A request that could not be built or a response that could not be read. */
public class ProtocolException extends Exception {
    public ProtocolException(Throwable cause) {
        super(cause);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
