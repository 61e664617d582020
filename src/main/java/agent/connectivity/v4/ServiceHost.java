package agent.connectivity.v4;

/** Runs the pause controller's local-services lookups. */
public interface ServiceHost {
}
