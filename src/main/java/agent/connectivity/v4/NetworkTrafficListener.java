/*
 * Passes each redirect-state event posted on a Guava EventBus to the wrapped listener; it only
 * receives events after it has been registered on a bus.
 */
package agent.connectivity.v4;

import app.config.policy.NetworkRedirectState;
import app.agent.core.RedirectStateListener;

public class NetworkTrafficListener {
    public RedirectStateListener stateListener;

    public NetworkTrafficListener(RedirectStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @com.google.common.eventbus.Subscribe
    public void onEvent(NetworkRedirectState state) {
        this.stateListener.onNetworkTrafficRedirectingStateChange(state);
    }
}
