package app.agent.network.state;

import com.mobophiles.agent.messaging.model.ConnectionType;

/** A connection the agent works over: its type and whether it is active. */
public abstract class AbstractConnectionBase {
    public volatile ConnectionType connectionType = ConnectionType.NONE;

    public abstract boolean isActive();
}
