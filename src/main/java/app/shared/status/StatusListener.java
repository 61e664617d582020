package app.shared.status;

import com.mobophiles.agent.messaging.model.ConnectionType;

import app.agent.core.RedirectStateListener;
import app.config.policy.NetworkRedirectState;

/**
 * Receives each change of the protection inputs. ProtectionStatus implements it to take the
 * changes in and calls it on its own listeners to pass them on. A listener that takes only some
 * changes leaves the others to the defaults, which do nothing.
 */
public interface StatusListener extends RedirectStateListener {

    default void setOnNet(boolean onNet) {
    }

    default void setProtected(boolean protectedStatus) {
    }

    default void setSuspended(boolean suspended) {
    }

    default void setVpnProfileRevoked(boolean vpnRevoked) {
    }

    default void onStatusCode(int statusCode) {
    }

    default void onStatusRefresh() {
    }

    default void setProtectedNetworkId(String protectedNetworkId) {
    }

    default void setOtherVpnEnabled(boolean enabled) {
    }

    default void setOffNet(boolean offNet) {
    }

    default void setProviderGood(boolean providerGood) {
    }

    default void setHotspotActive(boolean hotspotActive) {
    }

    void onNetworkTrafficRedirectingStateChange(NetworkRedirectState redirectingState);

    default void setCaptiveNetwork(boolean captiveNetwork) {
    }

    default void setConnectionType(ConnectionType connectionType) {
    }

    default void setRegistered(boolean registered) {
    }

    default void setUserDisabled(boolean userDisabled) {
    }
}
