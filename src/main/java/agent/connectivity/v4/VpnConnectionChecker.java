package agent.connectivity.v4;

/** Tells whether the service is paused on its own account; true keeps the controller from resuming. */
public interface VpnConnectionChecker {
    boolean isServicePaused(boolean log);
}
