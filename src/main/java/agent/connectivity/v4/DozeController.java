package agent.connectivity.v4;

/** Started by the pause controller when the device leaves doze mode. */
public interface DozeController {
    void start(boolean idle, boolean force);
}
