package agent.connectivity.v4;

import app.config.policy.AgentSettings;
import app.config.policy.LoggerFactory;
import app.service.events.EventLogger;

import com.mobophiles.common.config.GlobalConfig;

import org.slf4j.Logger;

/** What the unexpected-restart check reads: settings, limits, and the last shutdown time. */
public class RestartTracker {
    public static final Logger LOGGER = LoggerFactory.INSTANCE.loggerFactory.getLogger(RestartTracker.class.getSimpleName());
    public final AgentSettings context;
    public final GlobalConfig config;
    /** When false, this restart is not recorded in the history. */
    public final boolean enabled;
    public final EventLogger eventLogger;
    public long lastShutdownTime;

    public RestartTracker(AgentSettings context, GlobalConfig config, boolean enabled, EventLogger eventLogger) {
        this.context = context;
        this.config = config;
        this.enabled = enabled;
        this.eventLogger = eventLogger;
    }
}
