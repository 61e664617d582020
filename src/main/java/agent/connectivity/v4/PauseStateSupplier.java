/*
 * Adapts the controller to Func, so each call to func, whose Void argument is ignored, reads the
 * controller's current traffic redirect state live.
 */
package agent.connectivity.v4;

import agent.common.Func;
import app.config.policy.NetworkRedirectState;

public class PauseStateSupplier implements Func<Void, NetworkRedirectState> {

    public final VpnPauseController controller;

    public PauseStateSupplier(VpnPauseController controller) {
        this.controller = controller;
    }


    @Override
    public NetworkRedirectState func(Void object) {
        return controller.trafficRedirectingState;
    }
}
