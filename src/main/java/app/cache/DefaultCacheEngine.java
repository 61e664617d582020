/*
 * Runs the cache engine. The constructor keeps the config. start makes sure the cache directory
 * exists, opens a new CacheDatabase and schedules that database's sync. close can sync the
 * database one last time and then marks the engine closed. Both the scheduled task and close work
 * on the database that start created, and getDatabase returns null until start has run.
 */
package app.cache;

import app.agent.platform.vpn.ResponseParser;
import app.cache.config.CacheConfig;
import app.cache.config.CacheRegistry;
import app.cache.config.DeviceInfoProvider;
import app.cache.config.RequestStats;
import app.cache.db.CacheDatabase;
import app.cache.db.CacheOptions;
import app.config.policy.AgentSettings;
import app.config.policy.LoggerFactory;
import app.config.policy.TaskScheduler;
import app.config.policy.bundle.ConfigBundle;
import app.core.account.AccountProvider;
import app.core.account.AccountStore;
import app.core.db.factory.ServiceBundle;
import app.core.db.prefs.PreferencesObserver;
import app.service.BaseCacheUsage;
import app.service.ManagerService;
import app.service.account.AccountManager;
import app.service.tracking.TrafficController;
import app.service.tracking.UsageTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Random;

import org.slf4j.Logger;

/** The cache engine: its database in the configured cache directory and its registry of entries. */
public class DefaultCacheEngine implements CacheEngine {
    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(DefaultCacheEngine.class.getSimpleName());
    /** How often the database is synced. */
    public static final long SYNC_INTERVAL_MS = 60000;
    public final CacheConfig config;
    public final CacheRegistry registry = new CacheRegistry();
    public CacheDatabase database;
    /**
     * Set by close. It is volatile so that threads other than the one calling close see the change
     * without taking a lock.
     */
    public volatile boolean closed;

    public DefaultCacheEngine(CacheConfig config, AccountManager accountManager, AccountProvider accountProvider, PreferencesObserver preferences, ServiceBundle services,
                              ManagerService managerService, DeviceInfoProvider deviceInfo, AccountStore accountStore, RequestStats requestStats, UsageTracker usageTracker,
                              Random random, AgentSettings context, ResponseParser responseParser, ConfigBundle bundle, TrafficController trafficController, CacheOptions options,
                              BaseCacheUsage cacheUsage) {
        this.config = config;
    }

    /** Makes the cache directory, opens the database and schedules its sync. */
    public void start() throws FileNotFoundException {
        File dir = new File(config.cacheDir);
        // isDirectory is checked first so that an existing directory is accepted as it is. mkdirs
        // also creates missing parent directories, and when it creates nothing its false result
        // becomes the exception.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new FileNotFoundException("Cannot create cache directory " + dir);
        }
        database = new CacheDatabase();
        // The task captures this local variable rather than the field. It keeps syncing the
        // database it was scheduled for even if a second start replaces the field.
        final CacheDatabase db = database;
        database.taskHandle = TaskScheduler.INSTANCE.schedule(new Runnable() {
            @Override
            public void run() {
                db.sync();
            }
        }, SYNC_INTERVAL_MS, SYNC_INTERVAL_MS);
        LOG.info("Cache engine started in {}", dir);
    }

    @Override
    public void close(boolean flush) {
        // With flush, the database is synced now instead of at the next scheduled run. The null
        // check covers close being called before start.
        if (flush && database != null) {
            database.sync();
        }
        // This flag is set whether or not a flush ran.
        closed = true;
    }

    @Override
    public CacheDatabase getDatabase() {
        return database;
    }

    @Override
    public CacheRegistry getRegistry() {
        return registry;
    }
}
