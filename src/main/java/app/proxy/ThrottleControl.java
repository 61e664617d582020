package app.proxy;

import app.tracking.ConnectionTracker;

/** Decides the byte rate of a connection's current request. */
public class ThrottleControl {
    public final ProxySettings settings;
    public int maxBytesPerSecond;

    public ThrottleControl(ProxyContext context, ConnectionTracker tracker, ProxySettings settings) {
        this.settings = settings;
    }

    /** Takes the rate for this app and host: the proxy's one rate. */
    public void update(int source, String hostname, boolean tunnel) {
        maxBytesPerSecond = settings.maxBytesPerSecond;
    }

    /** 0 or less is not throttled. */
    public int getMaxBytesPerSecond() {
        return maxBytesPerSecond;
    }
}
