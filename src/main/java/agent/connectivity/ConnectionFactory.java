package agent.connectivity;

import android.content.Context;

import app.config.policy.AgentSettings;

import com.mobophiles.agent.messaging.model.ConnectionType;

/** Makes the connection the cache config is given; nothing reads it. */
public final class ConnectionFactory {
    /** The network the cache engine would send its requests through. */
    public static class Connection {
    }

    private ConnectionFactory() {
    }

    public static Connection create(Context androidContext, ConnectionType connectionType, AgentSettings settings, boolean primary) {
        return new Connection();
    }
}
