package app.cache.config;

import agent.connectivity.ConnectionFactory;

import app.config.policy.AgentSettings;
import app.config.policy.PreferenceStore;
import app.core.db.model.Account;

import com.mobophiles.agent.messaging.model.ConnectionType;

/** The settings a cache engine is built with, shared by the client manager and the engine. */
public class CacheConfig {
    /** A background worker of the engine. */
    public interface Worker {
        void stop(long timeoutMs);
    }

    public int processId;
    public boolean secureMode;
    public String cacheDir;
    public Account account;
    public Worker workerThread;
    public boolean duplicateResponse;

    /** The connection the engine starts on; the engine reads none of it. */
    public void configure(ConnectionType connectionType, String hostName, ConnectionFactory.Connection connection, AgentSettings context, PreferenceStore settingsStore) {
    }

    public void setChromeDcpCaching(boolean enabled) {
    }
}
