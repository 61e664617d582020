package app.agent.proxy;

import app.config.policy.NetworkRedirectState;

/** The redirect state the connection handler last worked out. */
public class ProxyTracker {
    public volatile NetworkRedirectState state = NetworkRedirectState.STOPPED;

    public void setState(NetworkRedirectState state) {
        this.state = state;
    }
}
