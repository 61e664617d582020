package app.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import agent.device.WifiInfoProvider;

import app.agent.core.errors.NetworkException;

import com.mobophiles.common.config.MoboConfigInstance;

import com.mobophiles.agent.messaging.model.ConnectionType;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

/** What Android tells about the active network, and network interface lookups. */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    private static NetworkCapabilities activeCapabilities(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        return network == null ? null : cm.getNetworkCapabilities(network);
    }

    /** WIFI or MOBILE by the active network's transport; NONE without one. */
    public static ConnectionType getActiveNetwork(Context context) {
        NetworkCapabilities caps = activeCapabilities(context);
        if (caps == null) {
            return ConnectionType.NONE;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return ConnectionType.WIFI;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return ConnectionType.MOBILE;
        }
        return ConnectionType.NA;
    }

    private static WifiInfo wifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /** The Wi-Fi network's SSID without quotes, or the mobile operator's name; otherwise null. */
    public static String getSsid(Context context, ConnectionType type) {
        if (type == ConnectionType.WIFI) {
            return new WifiInfoProvider((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getSsid();
        } else if (type == ConnectionType.MOBILE) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getNetworkOperatorName();
        }
        return null;
    }

    /** A Wi-Fi network is secured unless it is open or of unknown security; other networks are. */
    public static boolean isSecured(Context context, ConnectionType type) {
        if (type != ConnectionType.WIFI || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        WifiInfo info = wifiInfo(context);
        if (info == null) {
            return false;
        }
        int security = info.getCurrentSecurityType();
        return security != WifiInfo.SECURITY_TYPE_OPEN && security != WifiInfo.SECURITY_TYPE_UNKNOWN;
    }

    /** Whether the active network is behind a captive portal; null without an active network. */
    public static Boolean hasCaptivePortal(Context context) {
        NetworkCapabilities caps = activeCapabilities(context);
        return caps == null ? null : caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
    }

    /** The interface kind that carries a connection type. */
    public static ConnectionType getInterfaceType(ConnectionType connectionType) {
        return connectionType;
    }

    /**
     * The up interfaces of a kind: the one the global config's mdnsInterface names, whatever the
     * kind. Throws NetworkException when it is unset, absent or down.
     */
    public static List<NetworkInterface> getInterfaces(Context context, ConnectionType type)
            throws NetworkException, SocketException {
        String name = MoboConfigInstance.get().getGlobal().getMdnsInterface();
        NetworkInterface named = name == null ? null : NetworkInterface.getByName(name);
        if (named == null || !named.isUp()) {
            throw new NetworkException("No interface for " + type);
        }
        return Collections.singletonList(named);
    }
}
