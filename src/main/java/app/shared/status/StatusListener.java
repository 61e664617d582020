package app.shared.status;

import com.mobophiles.agent.messaging.model.ConnectionType;

import app.agent.core.RedirectStateListener;
import app.config.policy.NetworkRedirectState;

/**
 * Receives each change of the protection inputs. ProtectionStatus implements it to take the
 * changes in and calls it on its own listeners to pass them on.
 */
public interface StatusListener extends RedirectStateListener {

    void setOnNet(boolean onNet);

    void setProtected(boolean protectedStatus);

    void setSuspended(boolean suspended);

    void setVpnProfileRevoked(boolean vpnRevoked);

    void onStatusCode(int statusCode);

    void onStatusRefresh();

    void setProtectedNetworkId(String protectedNetworkId);

    void setOtherVpnEnabled(boolean enabled);

    void setOffNet(boolean offNet);

    void setProviderGood(boolean providerGood);

    void setHotspotActive(boolean hotspotActive);

    void onNetworkTrafficRedirectingStateChange(NetworkRedirectState redirectingState);

    void setCaptiveNetwork(boolean captiveNetwork);

    void setConnectionType(ConnectionType connectionType);

    void setRegistered(boolean registered);

    void setUserDisabled(boolean userDisabled);
}
