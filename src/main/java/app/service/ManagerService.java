/*
 * Receives the client's account manager, usage listener, event and session stores, global config,
 * cache percentage, preference store and cache usage when built.
 */
package app.service;

import app.config.policy.PreferenceStore;
import app.core.db.factory.ComponentFactory;
import app.service.account.AccountManager;
import app.service.reporting.UsageListener;

import com.mobophiles.common.config.GlobalConfig;

/** The manager an initialized client hands out: accounts, usage and cache limits. */
public class ManagerService {
    /**
     * The body is empty: no argument is kept or checked, so null arguments and any enabled or
     * cachePercent value are accepted.
     */
    public ManagerService(boolean enabled, AccountManager accountManager, UsageListener usageListener, ComponentFactory.EventStore eventStore, ComponentFactory.SessionStore sessionStore,
                          GlobalConfig config, int cachePercent, PreferenceStore settingsStore, BaseCacheUsage cacheUsage) {
    }
}
