package app.agent.util;

import android.content.Context;

import app.agent.core.errors.NetworkException;

import com.mobophiles.agent.messaging.model.ConnectionType;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.List;

/** Network interface lookups. */
public final class NetworkUtil {
    private NetworkUtil() {
    }

    /** The interface kind that carries a connection type. */
    public static ConnectionType getInterfaceType(ConnectionType connectionType) {
        return connectionType;
    }

    /**
     * The up interfaces of a kind. Throws NetworkException when none can be determined, which is
     * always the case until the local-services lookup names its interface.
     */
    public static List<NetworkInterface> getInterfaces(Context context, ConnectionType type)
            throws NetworkException, SocketException {
        throw new NetworkException("No interface for " + type);
    }
}
