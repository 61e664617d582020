package app.agent.util;

import android.content.Context;

import app.agent.core.errors.NetworkException;

import com.mobophiles.agent.messaging.model.ConnectionType;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

/** Network interface lookups. */
public final class NetworkUtil {
    /** The interface local-services lookups use (the MDNS_INTERFACE setting); null names none. */
    public static volatile String mdnsInterface;

    private NetworkUtil() {
    }

    /** The interface kind that carries a connection type. */
    public static ConnectionType getInterfaceType(ConnectionType connectionType) {
        return connectionType;
    }

    /**
     * The up interfaces of a kind: the one mdnsInterface names, whatever the kind. Throws
     * NetworkException when it is unset, absent or down.
     */
    public static List<NetworkInterface> getInterfaces(Context context, ConnectionType type)
            throws NetworkException, SocketException {
        NetworkInterface named = mdnsInterface == null ? null : NetworkInterface.getByName(mdnsInterface);
        if (named == null || !named.isUp()) {
            throw new NetworkException("No interface for " + type);
        }
        return Collections.singletonList(named);
    }
}
