package app.proxy;

import com.mobophiles.agent.messaging.model.ConnectionType;

/** Proxy settings that follow the network: the connection type now active, and the throttle rate. */
public class ProxySettings {
    public volatile ConnectionType activeConnectionType = ConnectionType.NONE;
    /** Bytes per second each connection may send its client; 0 or less is unthrottled. */
    public volatile int maxBytesPerSecond;

    public void setActiveConnectionType(ConnectionType activeConnectionType) {
        this.activeConnectionType = activeConnectionType;
    }
}
