package app.service.tracking;

import com.mobophiles.agent.messaging.model.ConnectionType;

/** The connection the client runs on. */
public class ConnectionState {
    public ConnectionType connectionType;
}
