package com.mobophiles.common.config;

import java.util.Map;

/** User-facing texts. The config's {@code localizedText} map overrides the English defaults by key. */
public class LocalizedTextConfig {

    /** The texts that can be configured, each with its default. */
    public enum CustomizableStrings {
        statusProtectedLocalNetwork("Protected by your local network"),
        statusProtectedWifi("Protected"),
        statusUnprotectedBase("Not protected:"),
        notifUnprotectedTitle("You are not protected"),
        statusNotActivated("This device is not activated."),
        statusDisabled("Protection is turned off."),
        statusVpnProfileRevoked("The VPN permission was removed."),
        statusSuspended("Protection is suspended."),
        statusOtherVpnActive("Another VPN is active."),
        statusHotspotEnabled("The hotspot is on."),
        statusCaptivePortal("This network needs you to sign in."),
        statusInitializing("Protection is starting."),
        statusNoNetworkConnection("There is no network connection."),
        statusUnprotected("This network is not protected."),
        notifNotEnabledTitle("Protection is off on this connection"),
        notifNotEnabledText("%APP_NAME% does not protect this connection.");

        public final String defaultText;

        CustomizableStrings(String defaultText) {
            this.defaultText = defaultText;
        }
    }

    /** The configured text for the key, else its default, else the key itself. */
    public static String get(String key) {
        final Map<String, String> texts = MoboConfigInstance.get().localizedText;
        if (texts != null && texts.get(key) != null) {
            return texts.get(key);
        }
        for (CustomizableStrings string : CustomizableStrings.values()) {
            if (string.name().equals(key)) {
                return string.defaultText;
            }
        }
        return key;
    }
}
