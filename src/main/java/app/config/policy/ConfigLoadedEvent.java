package app.config.policy;

import com.mobophiles.common.config.MoboConfig;

/**
 * When the MoboConfig has been refreshed, the MoboConfig is
 * passed to the bus.
 */
public class ConfigLoadedEvent {
    public final MoboConfig config;

    /**
     * Stored as given, with no null check.
     */
    public ConfigLoadedEvent(final MoboConfig config) {
        this.config = config;
    }
}
