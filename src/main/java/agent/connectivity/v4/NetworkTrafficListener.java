package agent.connectivity.v4;

import app.config.policy.NetworkRedirectState;
import app.agent.core.RedirectStateListener;

public class NetworkTrafficListener {
    public RedirectStateListener stateListener;

    public NetworkTrafficListener(RedirectStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @f.e.b.d.f_2
    public void onEvent(NetworkRedirectState state) {
        this.stateListener.onNetworkTrafficRedirectingStateChange(state);
    }
}
