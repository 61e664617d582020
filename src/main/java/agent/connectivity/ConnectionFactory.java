package agent.connectivity;

import android.content.Context;

import app.config.policy.Context2;

import com.mobophiles.agent.messaging.model.ConnectionType;

/** Describes the network the cache engine sends its requests through. */
public final class ConnectionFactory {
    /** A network of one type, handed to the cache config. */
    public static class Connection {
    }

    private ConnectionFactory() {
    }

    public static Connection create(Context androidContext, ConnectionType connectionType, Context2 context, boolean primary) {
        return new Connection();
    }
}
