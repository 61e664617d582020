/*
 * Gives a getter for each protection input that a StatusListener is told about, along with the
 * protection verdict.
 */
package app.shared.protection;

import com.mobophiles.agent.messaging.model.ConnectionType;

import app.config.policy.NetworkRedirectState;
import app.shared.status.StatusListener;

/** The current protection inputs and the verdict drawn from them. */
public interface ProtectionStatusProvider {

    NetworkRedirectState getRedirectingState();

    ConnectionType getConnectionType();

    boolean isUserDisabled();

    boolean isSuspended();

    boolean isVpnProfileRevoked();

    /**
     * isOffNet and isOnNet each have their own listener setter, so nothing here makes one the
     * negation of the other.
     */
    boolean isOffNet();

    boolean isRegistered();

    boolean isProtected();

    boolean isProviderGood();

    boolean isInitializing();

    boolean isCaptiveNetwork();

    boolean isOtherVpnEnabled();

    boolean isHotspotActive();

    String getProtectedNetworkId();

    boolean isOnNet();

    /**
     * Registered listeners are passed each change through the StatusListener setters.
     */
    void registerProtectionStatusChangeListener(StatusListener listener);

    void unregisterProtectionStatusChangeListener(StatusListener listener);
}
