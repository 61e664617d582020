package app.cache.config;

import com.mobophiles.agent.messaging.model.ConnectionType;

/** The connection the client starts on. */
public class ConnectionInfo {
    public ConnectionType connectionType = ConnectionType.NONE;
    public String hostName;
}
