package agent.proxy;

import app.config.policy.NetworkRedirectState;

/** Told of redirect-state and Wi-Fi changes; nothing reads their times, so none is kept. */
public class TimeStats {
    public void onRedirectStateChanged(NetworkRedirectState state) {
    }

    public void onWifiConnected(String ssid) {
    }

    public void onDisconnected(long timeMillis) {
    }
}
