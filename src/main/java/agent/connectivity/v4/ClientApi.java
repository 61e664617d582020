/*
 * Declares what an initialized client offers: cache engine creation, which may fail on a missing
 * file or a config error, the manager service, callback replacement and shutdown.
 */
package agent.connectivity.v4;

import app.cache.CacheEngine;
import app.cache.db.CacheOptions;
import app.config.policy.Callback;
import app.config.policy.bundle.ConfigBundle;
import app.config.policy.errors.ConfigException;
import app.service.ManagerService;

import com.mobophiles.common.config.MoboConfig;

import java.io.FileNotFoundException;

/** What the client offers once initialized: the cache engine, the manager and shutdown. */
public interface ClientApi {
    CacheEngine createCacheEngine(Integer cacheId, int processId, boolean sharedCache, boolean secureMode, String dataDirectory, String cacheDir,
                                  ConfigBundle config, CacheOptions options) throws FileNotFoundException, ConfigException;

    ManagerService getManager();

    void shutdown();

    /**
     * Takes the stats handler, the config-change callback and the unexpected-initialization
     * callback together in one call.
     */
    void updateCallbacks(StatHandler statHandler, Callback<MoboConfig> moboConfigChangeCallback, Callback<Void> unexpectedInitializationNotificationCallback, Class<?> statsClass);
}
