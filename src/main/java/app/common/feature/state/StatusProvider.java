/*
 * Declares the protection status the UI shows: a toggle state, a ProtectionStatus value and status
 * texts, each computed from the arguments passed in. Listeners registered through addListener
 * receive the new ProtectionStatusConfig on each change.
 */
package app.common.feature.state;

import com.mobophiles.agent.messaging.model.ConnectionType;
import com.mobophiles.common.config.ProtectionStatusConfig;

import app.common.protection.ProtectionStatus;
import app.config.policy.NetworkRedirectState;
import app.config.policy.ProtectionMode;

/** Gives the protection status for the user and tells its listeners when it changes. */
public interface StatusProvider {

    interface ProtectionListener {
        void onStatusChanged(ProtectionStatusConfig config);
    }

    void addListener(ProtectionListener listener);

    FeatureState.State getToggleState(ProtectionMode protectionMode, ConnectionType connectionType, NetworkRedirectState networkRedirectState);

    ProtectionStatus getProtectionStatus(NetworkRedirectState networkRedirectState);

    /**
     * includeDetails chooses between the short text and the detailed text.
     */
    String getStatusText(ConnectionType connectionType, NetworkRedirectState networkRedirectState, boolean includeDetails);

    String getStatusSummary(ConnectionType connectionType, NetworkRedirectState networkRedirectState);
}
