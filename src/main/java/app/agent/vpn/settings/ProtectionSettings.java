package app.agent.vpn.settings;

/** What the device activates and registers with: its entitlement code, secret and device id. */
public class ProtectionSettings {
    public String entitlementCode;
    public String secret;
    public String deviceId;

    public ProtectionSettings() {
    }

    public ProtectionSettings(String entitlementCode) {
        this.entitlementCode = entitlementCode;
    }
}
