package agent.connectivity.v4;

/** Told when the SIM check restricts the agent and when it clears again. */
public interface SimListener {
    void onSimCleared();

    void onSimRestricted(String operator, String carrierName);
}
