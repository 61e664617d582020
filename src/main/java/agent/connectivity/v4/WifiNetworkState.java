/*
 * Captures at construction one snapshot of the device's connectivity for a pause evaluation. It
 * holds the active NetworkInfo, the Wi-Fi connection's supplicant state, whether Wi-Fi is enabled
 * and connected, and a reflective handle for the hotspot check. The getters only read these final
 * fields, and getConnectionType maps the active network's type to the agent's ConnectionType.
 */
package agent.connectivity.v4;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import app.config.policy.LoggerFactory;

import com.mobophiles.agent.messaging.model.ConnectionType;

import java.lang.reflect.Method;

import org.slf4j.Logger;

/**
 * The active network, the Wi-Fi and the telephony state read once from Android's managers. The
 * intent is the connectivity broadcast that caused the evaluation, or null.
 */
public class WifiNetworkState implements NetworkState {
    public static final Logger LOGGER = LoggerFactory.INSTANCE.loggerFactory.getLogger(WifiNetworkState.class.getSimpleName());
    public final Intent intent;
    /** The active network; null when there is none. */
    public final NetworkInfo networkInfo;
    public final TelephonyManager telephonyManager;
    public final WifiManager wifiManager;
    /** WifiManager.isWifiApEnabled, a hidden call; null when it cannot be found. */
    public final Method isWifiApEnabledMethod;
    public final SupplicantState supplicantState;
    public final boolean wifiEnabled;
    public final boolean wifiConnected;

    @SuppressWarnings("deprecation")
    public WifiNetworkState(Intent intent, ConnectivityManager connectivityManager, WifiManager wifiManager,
                            TelephonyManager telephonyManager) {
        this.intent = intent;
        // Read once; if the network changes later, this snapshot keeps the old value.
        this.networkInfo = connectivityManager.getActiveNetworkInfo();
        this.telephonyManager = telephonyManager;
        this.wifiManager = wifiManager;
        Method method = null;
        try {
            // getMethod finds only public methods; any failure is logged at debug level and leaves
            // the field null.
            method = WifiManager.class.getMethod("isWifiApEnabled");
        } catch (Exception e) {
            LOGGER.debug("No isWifiApEnabled: {}", e.toString());
        }
        this.isWifiApEnabledMethod = method;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        this.supplicantState = wifiInfo == null ? null : wifiInfo.getSupplicantState();
        this.wifiEnabled = wifiManager.isWifiEnabled();
        // Asks for the Wi-Fi network directly, so wifiConnected can be true while the active
        // network is of another type.
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        this.wifiConnected = wifi != null && wifi.isConnected();
    }

    public boolean isConnected() {
        // A network that exists but is still connecting gives false here, while hasNetwork gives
        // true.
        return networkInfo != null && networkInfo.isConnected();
    }

    /** ConnectivityManager numbering: 0 mobile, 1 Wi-Fi; -1 with no active network. */
    public int getNetworkType() {
        return networkInfo == null ? -1 : networkInfo.getType();
    }

    public ConnectionType getConnectionType() {
        // Any type other than Wi-Fi and mobile, such as TYPE_ETHERNET (9), falls to NA; -1 selects
        // NONE.
        switch (getNetworkType()) {
            case -1:
                return ConnectionType.NONE;
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.MOBILE;
            default:
                return ConnectionType.NA;
        }
    }

    public boolean isWifiConnected() {
        return wifiConnected;
    }

    /** An active network exists, connected or not yet. */
    public boolean hasNetwork() {
        return networkInfo != null;
    }

    public boolean isBlocked() {
        // BLOCKED is one detailed state of the active network; with no active network the answer
        // is false.
        return networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED;
    }

    public SupplicantState getSupplicantState() {
        return supplicantState;
    }

    public boolean isWifiEnabled() {
        return wifiEnabled;
    }

    @Override
    public String toString() {
        // Used for logging; the supplicant state prints as null when there was no WifiInfo.
        return "WifiNetworkState{" + networkInfo + ", wifiConnected=" + wifiConnected + ", supplicant="
                + supplicantState + ", wifiEnabled=" + wifiEnabled + ", intent=" + intent + "}";
    }
}
