package agent.connectivity.v4;

/** The listener a ProxyController reports service actions to. */
public interface ServiceCallback {
    void onAction(Action action);

    /** What the listener is asked to do. */
    enum Action {
        /** Turn IPv6 off for the VPN: an IPv6 destination was unreachable. */
        DISABLE_IPV6
    }
}
