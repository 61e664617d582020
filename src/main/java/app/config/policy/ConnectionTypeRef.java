package app.config.policy;

import com.mobophiles.agent.messaging.model.ConnectionType;

/**
 * Contains a reference to the specified connection type.
 */
public class ConnectionTypeRef {
    /**
     * Stored as given; no null check is made.
     */
    public final ConnectionType connectionType;
    public ConnectionTypeRef(final ConnectionType connectionType) {
        this.connectionType = connectionType;
    }
}
