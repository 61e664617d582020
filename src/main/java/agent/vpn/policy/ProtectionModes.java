package agent.vpn.policy;

import app.config.policy.ConfigKey;
import app.config.policy.Context2;
import app.config.policy.ProtectionMode;

/** Which protection mode the settings have on. */
public final class ProtectionModes {
    private ProtectionModes() {
    }

    public static boolean isActive(Context2 settings, ProtectionMode mode) {
        boolean enabled = settings.getBoolean(ConfigKey.ENABLED);
        switch (mode) {
            case SECUREWIFI:
                return enabled && settings.getBoolean(ConfigKey.WIFI_PRIVACY);
            case OPTIMIZE:
                return enabled && !"0".equals(settings.getString(ConfigKey.OPTIMIZATION_LEVEL));
            default:
                return !enabled;
        }
    }
}
