package agent.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import app.config.policy.Context2;

import com.mobophiles.agent.messaging.model.ConnectionType;

/** Describes the network the cache engine sends its requests through. */
public final class ConnectionFactory {
    /** A network of one type; primary when it carries the device's default traffic. */
    public static class Connection {
        public final ConnectionType connectionType;
        public final Network network;
        public final boolean primary;

        public Connection(ConnectionType connectionType, Network network, boolean primary) {
            this.connectionType = connectionType;
            this.network = network;
            this.primary = primary;
        }
    }

    private ConnectionFactory() {
    }

    /** The active network, as a connection of the given type. */
    public static Connection create(Context androidContext, ConnectionType connectionType, Context2 context, boolean primary) {
        ConnectivityManager cm = (ConnectivityManager) androidContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return new Connection(connectionType, cm == null ? null : cm.getActiveNetwork(), primary);
    }
}
