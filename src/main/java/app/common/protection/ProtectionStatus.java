package app.common.protection;

import com.mobophiles.common.config.LocalizedTextConfig.CustomizableStrings;

/** Why the device is not protected, as told to the user; each with the key of its text. */
public enum ProtectionStatus {
    NOT_ACTIVATED(CustomizableStrings.statusNotActivated),
    DISABLED(CustomizableStrings.statusDisabled),
    VPN_PROFILE_REVOKED(CustomizableStrings.statusVpnProfileRevoked),
    SUSPENDED(CustomizableStrings.statusSuspended),
    OTHER_VPN_ACTIVE(CustomizableStrings.statusOtherVpnActive),
    HOTSPOT_ENABLED(CustomizableStrings.statusHotspotEnabled),
    CAPTIVE_PORTAL(CustomizableStrings.statusCaptivePortal),
    INITIALIZING(CustomizableStrings.statusInitializing),
    NO_NETWORK_CONNECTION(CustomizableStrings.statusNoNetworkConnection),
    UNPROTECTED(CustomizableStrings.statusUnprotected);

    public final CustomizableStrings textKey;

    ProtectionStatus(CustomizableStrings textKey) {
        this.textKey = textKey;
    }
}
