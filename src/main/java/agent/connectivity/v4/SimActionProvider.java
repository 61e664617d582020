package agent.connectivity.v4;

/** The broadcast actions that a restricted SIM is announced under. */
public interface SimActionProvider {
    String[] getActions();
}
