package app.shared.session;

import app.config.policy.ConfigKey;
import app.config.policy.AgentSettings;
import app.shared.status.StatusListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's own switches over protection: the agent enabled and safe web (safe DNS) on, both
 * read from the settings. Listeners are told when the user turns protection on or off.
 */
public class Session {
    public final AgentSettings settings;
    public final List<StatusListener> listeners = new ArrayList<>();

    public Session(AgentSettings settings) {
        this.settings = settings;
    }

    public boolean isEnabled() {
        return settings.getBoolean(ConfigKey.ENABLED);
    }

    public boolean isSafeWebEnabled() {
        return settings.getBoolean(ConfigKey.USE_SAFE_DNS);
    }

    public boolean isDebugEnabled() {
        return settings.isDebugEnabled();
    }

    /** Stores the user's switch and tells each listener whether the user has now disabled protection. */
    public void setEnabled(boolean enabled) {
        settings.putBoolean(ConfigKey.ENABLED, enabled);
        List<StatusListener> list;
        synchronized (this) {
            list = new ArrayList<>(listeners);
        }
        for (StatusListener listener : list) {
            listener.setUserDisabled(!enabled || !isSafeWebEnabled());
        }
    }
}
