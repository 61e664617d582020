package agent.device;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The connected Wi-Fi's names, and the unsecured session: the Wi-Fi the agent warns about after it
 * was found on it without protection.
 */
public class WifiInfoProvider {
    public final WifiManager wifiManager;
    public volatile String unsecuredSsid;

    public WifiInfoProvider(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /** The SSID without quotes; null when there is none or Android hides it. */
    public String getSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.isEmpty() || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public String getBssid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }

    public boolean shouldWarn(String ssid) {
        return ssid != null && !ssid.isEmpty() && ssid.equals(unsecuredSsid);
    }

    public boolean isNewSession(String ssid) {
        return !ssid.equals(unsecuredSsid);
    }

    public void startUnsecuredSession(String ssid) {
        unsecuredSsid = ssid;
    }
}
