/*
 * Keeps the last connection type and connected flag read from ConnectivityManager, starting at
 * NONE and false until the first refresh. Callers register callbacks with addListener and call
 * refresh; each refresh reads the active network afresh, stores both values and calls the
 * listeners only when the type differs from the one held.
 */
package agent.network.monitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.config.policy.Callback;
import app.config.policy.LoggerFactory;

import com.mobophiles.agent.messaging.model.ConnectionType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

/**
 * The active connection type from Android's ConnectivityManager. Each listener gets the new
 * ConnectionType when a refresh finds it changed.
 */
public class NetworkMonitor {
    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(NetworkMonitor.class.getSimpleName());
    public final Context context;
    public final ConnectivityManager connectivityManager;
    /**
     * A copy-on-write list lets addListener run while refresh iterates, and each loop sees a
     * snapshot.
     */
    public final List<Callback> listeners = new CopyOnWriteArrayList<>();
    public volatile boolean captive;
    /**
     * Because this starts at NONE, a first refresh with no active network notifies nobody, while
     * one that finds Wi-Fi sends WIFI.
     */
    public volatile ConnectionType activeConnectionType = ConnectionType.NONE;
    public volatile boolean connected;

    public NetworkMonitor(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void addListener(Callback listener) {
        listeners.add(listener);
    }

    public boolean isConnected() {
        return connected;
    }

    @SuppressWarnings({"deprecation", "unchecked"})
    public void refresh(boolean log) {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Updated on every refresh even when the type stays the same, so a network that is present
        // but not connected still gives its type, such as WIFI with connected false.
        connected = info != null && info.isConnected();
        ConnectionType type;
        if (info == null) {
            type = ConnectionType.NONE;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = ConnectionType.WIFI;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            type = ConnectionType.MOBILE;
        } else {
            // Active networks that are neither Wi-Fi nor mobile, such as Ethernet, map to NA.
            type = ConnectionType.NA;
        }
        if (log) {
            LOG.debug("refresh: {} connected={}", type, connected);
        }
        // Repeated refreshes with the same type notify nobody; callbacks run on the caller's
        // thread in registration order.
        if (type != activeConnectionType) {
            activeConnectionType = type;
            for (Callback listener : listeners) {
                listener.callback(type);
            }
        }
    }
}
