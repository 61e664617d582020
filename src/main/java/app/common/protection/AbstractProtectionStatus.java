/*
 * Implements the shared part of a status provider: listener registration under a lock, and a
 * toggle state built from the session's enabled flag and the redirect state. Subclasses decide
 * whether the toggle and the app bar are shown. The notification switch is read once, at
 * construction.
 */
package app.common.protection;

import com.mobophiles.agent.messaging.model.ConnectionType;
import com.mobophiles.common.config.FeatureUIConfig;

import agent.connectivity.v4.Notifier;
import app.common.feature.state.FeatureState;
import app.common.feature.state.StatusProvider;
import app.config.policy.ConfigKey;
import app.config.policy.AgentSettings;
import app.config.policy.NetworkRedirectState;
import app.config.policy.ProtectionMode;
import app.shared.session.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * The status for the user: texts, toggle and UI gates, and the listeners told of each change.
 * Notifications go out through {@link #notifier} unless the settings disable them.
 */
public abstract class AbstractProtectionStatus implements StatusProvider {
    public final Session session;
    public final Notifier notifier;
    /**
     * Guards listeners. ArrayList has no locking of its own, so any code that walks or changes the
     * list should hold this lock too.
     */
    public final Object listenerLock = new Object();
    public final List<StatusProvider.ProtectionListener> listeners = new ArrayList<>();
    /**
     * Taken from DISABLE_NOTIFICATIONS only in the constructor, so later changes to that setting
     * are not seen.
     */
    public boolean notificationsEnabled;

    public AbstractProtectionStatus(AgentSettings agentSettings, Session session, Notifier notifier) {
        this.session = session;
        this.notifier = notifier;
        this.notificationsEnabled = !agentSettings.getBoolean(ConfigKey.DISABLE_NOTIFICATIONS);
    }

    @Override
    public void addListener(StatusProvider.ProtectionListener listener) {
        synchronized (listenerLock) {
            listeners.add(listener);
        }
    }

    /**
     * Both this method and isProtectionEnabled read session.isEnabled(), so they agree unless a
     * subclass overrides one of them.
     */
    public boolean isUiEnabled() {
        return session.isEnabled();
    }

    public boolean isProtectionEnabled() {
        return session.isEnabled();
    }

    public abstract boolean shouldShowToggle();

    public abstract boolean canShowAppBar(FeatureUIConfig.BaseFeatureUIConfig baseFeatureUIConfig);

    /** Off while protection is disabled; on and running once traffic is redirected. */
    @Override
    public FeatureState.State getToggleState(ProtectionMode protectionMode, ConnectionType connectionType, NetworkRedirectState networkRedirectState) {
        // protectionMode and connectionType do not affect the result here.
        if (!isProtectionEnabled()) {
            return FeatureState.State.DISABLED;
        }
        // For example, an enabled session gives ENABLED_NOT_RUNNING for both STOPPED and STARTING,
        // and ENABLED only for STARTED.
        return networkRedirectState == NetworkRedirectState.STARTED ? FeatureState.State.ENABLED : FeatureState.State.ENABLED_NOT_RUNNING;
    }
}
