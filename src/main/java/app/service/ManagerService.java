package app.service;

import app.config.policy.PreferenceStore;
import app.core.db.factory.ComponentFactory;
import app.service.account.AccountManager;
import app.service.reporting.UsageListener;

import com.mobophiles.common.config.GlobalConfig;

/** The manager an initialized client hands out: accounts, usage and cache limits. */
public class ManagerService {
    public final boolean enabled;
    public final AccountManager accountManager;
    public final UsageListener usageListener;
    public final ComponentFactory.EventStore eventStore;
    public final ComponentFactory.SessionStore sessionStore;
    public final GlobalConfig config;
    public final int cachePercent;
    public final PreferenceStore settingsStore;
    public final BaseCacheUsage cacheUsage;

    public ManagerService(boolean enabled, AccountManager accountManager, UsageListener usageListener, ComponentFactory.EventStore eventStore, ComponentFactory.SessionStore sessionStore,
                          GlobalConfig config, int cachePercent, PreferenceStore settingsStore, BaseCacheUsage cacheUsage) {
        this.enabled = enabled;
        this.accountManager = accountManager;
        this.usageListener = usageListener;
        this.eventStore = eventStore;
        this.sessionStore = sessionStore;
        this.config = config;
        this.cachePercent = cachePercent;
        this.settingsStore = settingsStore;
        this.cacheUsage = cacheUsage;
    }
}
