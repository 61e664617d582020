package agent.connectivity.v4;

import agent.common.Func;
import app.config.policy.LoggerFactory;
import app.config.policy.NetworkRedirectState;

import org.slf4j.Logger;

/**
 * Manual mode: while it is on, the user alone turns protection on and off, so a network change on
 * Wi-Fi keeps the current redirect state whatever the base decision.
 */
public class ManualModeController {
    public static final Logger LOGGER = LoggerFactory.INSTANCE.loggerFactory.getLogger(ManualModeController.class.getSimpleName());
    /** The current redirect state; set by the pause controller. */
    public Func<Void, NetworkRedirectState> stateSupplier;
    public final Settings settings = new Settings();
    public volatile boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    /** The final pause decision on the connected Wi-Fi {@code ssid}. */
    public boolean adjustPause(boolean pause, String ssid) {
        if (!isEnabled() || stateSupplier == null) {
            return pause;
        }
        boolean keepPaused = stateSupplier.func(null) != NetworkRedirectState.STARTED;
        LOGGER.debug("ManualMode: ssid={} pause={} kept={}", ssid, pause, keepPaused);
        return keepPaused;
    }

    /** Manual-mode settings; a disconnect time of 0 means none is set. */
    public static class Settings {
        public volatile long disconnectTime;

        public long getDisconnectTime() {
            return disconnectTime;
        }

        public void setDisconnectTime(long disconnectTime) {
            this.disconnectTime = disconnectTime;
        }
    }
}
