package agent.connectivity.v4;

/** The client could not be initialized. */
public class ClientInitException extends RuntimeException {
    public ClientInitException(String message) {
        super(message);
    }

    public ClientInitException(Throwable cause) {
        super(cause);
    }
}
