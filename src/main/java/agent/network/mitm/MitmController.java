package agent.network.mitm;

/** MITM-check state that the pause controller resets on network and captive-portal changes. */
public class MitmController {
    public volatile boolean captivePortal;
    public volatile boolean wifiConnected;
    public final MitmSession session = new MitmSession();
    public volatile boolean pendingEvaluation;
}
