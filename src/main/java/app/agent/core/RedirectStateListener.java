package app.agent.core;

import app.config.policy.NetworkRedirectState;

/** Told each new traffic redirect state. */
public interface RedirectStateListener {
    void onNetworkTrafficRedirectingStateChange(NetworkRedirectState state);
}
