package agent.connectivity.v4;

/** Stops the client service. */
public interface ShutdownController {
    void shutdown();
}
