package agent.connectivity.v4;

/** Per-connection statistics handed to the usage aggregator. */
public class ConnectionStats {
}
