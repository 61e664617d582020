/*
 * Keeps a persisted set of package names under one settings key and adds or removes names by copy,
 * change and write-back under one lock.
 */
package agent.connectivity.v4;

import app.config.policy.ConfigKey;
import app.config.policy.AgentSettings;
import app.config.policy.LoggerFactory;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class ListenerRegistry implements ListenerApi
{
    public static final Logger LOGGER;
    public final AgentSettings settingsStore;
    public final Object lock;
    
    public ListenerRegistry(final AgentSettings settingsStore) {
        this.lock = new Object();
        this.settingsStore = settingsStore;
    }
    
    @Override
    public Set<String> getListeners() {
        synchronized (this.lock) {
            return this.settingsStore.getStringSet(ConfigKey.EVENT_NOTIFICATION_LISTENERS);
        }
    }
    
    @Override
    public void register(final String packageName) {
        // Changes go to a fresh copy, never to the set the store returned, and the store is
        // written only when the set actually changed.
        final Set<String> packages = new HashSet<String>();
        boolean added = false;
        // Reading, changing and writing under one lock keeps two concurrent calls from losing each
        // other's update.
        synchronized (this.lock) {
            packages.addAll(this.getListeners());
            added = packages.add(packageName);
            if (added) {
                this.settingsStore.setStringSet(ConfigKey.EVENT_NOTIFICATION_LISTENERS, packages);
            }
        }
        ListenerRegistry.LOGGER.warn("register: name=" + packageName + " added=" + added);
    }
    
    @Override
    public void unregister(final String packageName) {
        final Set<String> packages = new HashSet<String>();
        boolean removed = false;
        synchronized (this.lock) {
            packages.addAll(this.getListeners());
            // A name that is not in the set leaves the stored set untouched and logs
            // removed=false.
            removed = packages.remove(packageName);
            if (removed) {
                this.settingsStore.setStringSet(ConfigKey.EVENT_NOTIFICATION_LISTENERS, packages);
            }
        }
        ListenerRegistry.LOGGER.warn("unregister: name=" + packageName + " removed=" + removed);
    }
    
    static {
        LOGGER = LoggerFactory.INSTANCE.backend.getLogger(ListenerRegistry.class.getSimpleName());
    }
}
