package app.cache.config;

import agent.connectivity.ConnectionFactory;

import app.config.policy.Context2;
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
    public boolean chromeDcpCaching;
    public ConnectionType connectionType;
    public String hostName;
    public ConnectionFactory.Connection connection;
    public Context2 context;
    public PreferenceStore settingsStore;

    public void configure(ConnectionType connectionType, String hostName, ConnectionFactory.Connection connection, Context2 context, PreferenceStore settingsStore) {
        this.connectionType = connectionType;
        this.hostName = hostName;
        this.connection = connection;
        this.context = context;
        this.settingsStore = settingsStore;
    }

    public void setChromeDcpCaching(boolean enabled) {
        this.chromeDcpCaching = enabled;
    }
}
