package app.cache.state;

/** Whether the client runs on Wi-Fi. */
public class ConnectivityState {
    public boolean wifiConnected;
}
