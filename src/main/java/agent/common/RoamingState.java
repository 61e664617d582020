package agent.common;

/** Whether the current connection is roaming, as the last evaluation found it. */
public class RoamingState {
    public volatile boolean roaming;

    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }
}
