/*
 * Lists the WiFi security kinds that can be displayed, each with a label that toString returns and
 * ConnectionTypeInfo stores.
 */
package app.config.policy;

/**
 * Wifi security types that can be displayed.
 */
public enum WifiSecurityType {
    NOT_APPLICABLE("Not applicable"),
    UNKNOWN("Unknown"),
    OPEN("Open (none)"),
    WPA("WPA"),
    WPA2("WPA2"),
    WEP("WEP");

    public final String label;

    private WifiSecurityType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
