package agent.proxy;

import app.config.policy.NetworkRedirectState;

/** Keeps the times of the current redirect state and Wi-Fi connection. */
public class TimeStats {
    public NetworkRedirectState redirectState = NetworkRedirectState.STOPPED;
    public long redirectSince;
    public String wifiSsid;
    public long wifiSince;
    public long disconnectedAt;

    public synchronized void onRedirectStateChanged(NetworkRedirectState state) {
        redirectState = state;
        redirectSince = System.currentTimeMillis();
    }

    /** A new time starts only when the SSID differs from the one already counted. */
    public synchronized void onWifiConnected(String ssid) {
        if (wifiSsid == null || !wifiSsid.equals(ssid)) {
            wifiSsid = ssid;
            wifiSince = System.currentTimeMillis();
        }
    }

    public synchronized void onDisconnected(long timeMillis) {
        if (wifiSsid != null) {
            wifiSsid = null;
            disconnectedAt = timeMillis;
        }
    }
}
