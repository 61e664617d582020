package app.agent.connectivity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import app.agent.core.AppSettings;
import app.agent.util.NetworkUtil;
import app.config.policy.ConfigKey;
import app.config.policy.ProtectionMode;

import com.mobophiles.agent.messaging.model.ConnectionType;

/** Permission checks and the protection mode that applies to a connection. */
public final class PermissionUtil {
    private PermissionUtil() {
    }

    /** Android gives a Wi-Fi network's SSID only to apps holding the fine location permission. */
    public static boolean hasPermissions(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * OFF while the agent is disabled; SECUREWIFI on an unsecured Wi-Fi network with Wi-Fi privacy
     * on, unless forcePassword treats the network as secured; OPTIMIZE otherwise.
     */
    public static ProtectionMode resolveMode(Context context, ConnectionType type, AppSettings settings, boolean forcePassword) {
        if (!settings.getBoolean(ConfigKey.ENABLED)) {
            return ProtectionMode.OFF;
        }
        if (type == ConnectionType.WIFI && settings.getBoolean(ConfigKey.WIFI_PRIVACY) && !forcePassword && !NetworkUtil.isSecured(context, type)) {
            return ProtectionMode.SECUREWIFI;
        }
        return ProtectionMode.OPTIMIZE;
    }
}
