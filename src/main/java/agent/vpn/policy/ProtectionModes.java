package agent.vpn.policy;

import app.config.policy.ConfigKey;
import app.config.policy.AgentSettings;
import app.config.policy.ProtectionMode;

/** Which protection mode the settings have on. */
public final class ProtectionModes {
    private ProtectionModes() {
    }

    /** Secure Wi-Fi, the only mode asked, is on while the agent and Wi-Fi privacy are enabled. */
    public static boolean isActive(AgentSettings settings, ProtectionMode mode) {
        return mode == ProtectionMode.SECUREWIFI && settings.getBoolean(ConfigKey.ENABLED)
                && settings.getBoolean(ConfigKey.WIFI_PRIVACY);
    }
}
