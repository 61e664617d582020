package app.agent.network.state;

import app.agent.core.AppSettings;
import app.agent.service.ServiceRegistry;
import app.agent.service.StateStore;
import app.agent.service.messaging.MessageFactory;
import app.config.policy.ConfigKey;
import app.config.policy.AgentSettings;
import app.config.policy.LoggerFactory;
import app.config.policy.NetworkRedirectState;
import app.config.policy.ProtectionMode;
import app.service.EventBus;

import com.mobophiles.agent.messaging.model.ConnectionType;

import org.slf4j.Logger;

/**
 * A connection handler's state: the connection, whether it is enabled or paused, and the policy
 * that decides whether traffic is redirected on it. Subclasses read the network and apply the
 * state in {@link #setGlobalVars}.
 */
public abstract class AbstractConnectionBase {
    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(AbstractConnectionBase.class.getSimpleName());

    /** The state last applied, shared with the rest of the agent. */
    public static class Globals {
        public volatile ConnectionType connectionType = ConnectionType.NONE;
        public boolean enabled;
    }

    /** Redirects traffic on a known connection while protection is on and data is optimized. */
    public static class Policy {
        public NetworkRedirectState state = NetworkRedirectState.STOPPED;

        public boolean evaluate(ConnectionType type, int subType, ProtectionMode mode, AppSettings settings, int optimizationLevel) {
            boolean accept = type != null && type != ConnectionType.NONE && mode != ProtectionMode.OFF && optimizationLevel > 0;
            state = accept ? NetworkRedirectState.STARTED : NetworkRedirectState.STOPPED;
            return accept;
        }

        public NetworkRedirectState getState() {
            return state;
        }
    }

    public final AppSettings settings;
    public final Globals globals = new Globals();
    public final Policy policy = new Policy();
    public boolean enabled;
    public boolean paused;
    public volatile ConnectionType connectionType = ConnectionType.NONE;
    public int connectionSubType;
    public int optimizationLevel;

    /** A connection that only tells its type and whether it is active. */
    public AbstractConnectionBase() {
        this(null, null, null, null, null, null);
    }

    public AbstractConnectionBase(EventBus eventBus, AgentSettings preferences, AppSettings settings, MessageFactory messageFactory, StateStore stateStore, ServiceRegistry services) {
        this.settings = settings;
    }

    /** The connection's type; a subclass reads it, with the name and security, from the system. */
    public ConnectionType fetchNetworkInfo(String[] ssid, boolean[] isSecured) {
        return connectionType;
    }

    /** Null when unknown. */
    public Boolean hasCaptivePortal() {
        return null;
    }

    public abstract boolean isActive();

    /** A connectivity change without network details: reads the network and the settings, then applies them. */
    public void onConnectionChange(boolean forcePassword) {
        connectionType = fetchNetworkInfo(new String[1], new boolean[1]);
        enabled = settings.getBoolean(ConfigKey.ENABLED);
        paused = settings.getString(ConfigKey.PAUSE_APP) != null;
        optimizationLevel = Integer.parseInt(settings.getString(ConfigKey.OPTIMIZATION_LEVEL));
        setGlobalVars(forcePassword);
    }

    /** Applies the state to the globals; a subclass also acts on it. */
    public void setGlobalVars(boolean forcePassword) {
        globals.connectionType = connectionType;
        globals.enabled = enabled;
    }
}
