package agent.vpn.policy;

import agent.common.RoamingState;
import agent.network.monitor.NetworkInfoSource;
import app.config.policy.AgentSettings;

import com.mobophiles.agent.messaging.model.ConnectionType;

/** The policy that applies to the current connection. */
public class ConnectionPolicy {
    /** Traffic on this connection is to be carried encrypted. */
    public final boolean useSSL;

    public ConnectionPolicy(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    /** An active, non-roaming Wi-Fi connection calls for encryption; any other does not. */
    public static ConnectionPolicy forConnection(NetworkInfoSource source, AgentSettings settings,
                                                 RoamingState roaming, boolean currentNetworkActive) {
        return new ConnectionPolicy(currentNetworkActive && !roaming.roaming
                && source.getCurrentNetwork().connectionType == ConnectionType.WIFI);
    }
}
