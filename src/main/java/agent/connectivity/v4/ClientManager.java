/*
 * Runs the client's lifecycle around one lock. initialize() checks persisted flags and the restart
 * history, then builds the database, preferences, accounts, usage tracking and stat handler, and
 * sets initialized only as its last step. createCacheEngine() and getManager() serve callers only
 * between a successful initialize() and shutdown(). shutdown() runs once and tears the parts down
 * in turn, logging each failure and going on to the next. The persisted last-shutdown timestamp is
 * set to -1 while running, and the next start reads it to spot runs that never shut down.
 * Subclasses supply error logging, disabling, initMmc and the tethering switch.
 */
package agent.connectivity.v4;

import android.content.res.Resources;

import agent.connectivity.ConnectionFactory;
import agent.connectivity.Session;

import app.cache.CacheEngine;
import app.cache.DefaultCacheEngine;
import app.cache.config.CacheConfig;
import app.cache.config.CacheRegistry;
import app.cache.config.ConnectionInfo;
import app.cache.config.DeviceInfoProvider;
import app.cache.config.RequestStats;
import app.cache.db.CacheDatabase;
import app.cache.db.CacheOptions;
import app.cache.restart.RestartHistory;
import app.cache.state.ConnectivityState;
import app.config.policy.BuildFlags;
import app.config.policy.Callback;
import app.config.policy.ConfigKey;
import app.config.policy.ConfigLoadedEvent;
import app.config.policy.AgentSettings;
import app.config.policy.DebugMode;
import app.config.policy.SettingsDefaults;
import app.config.policy.PreferenceStore;
import app.config.policy.TaskScheduler;
import app.config.policy.bundle.ConfigBundle;
import app.config.policy.errors.ConfigException;
import app.config.policy.LoggerFactory;
import app.config.policy.paths.MoboPaths;
import app.core.account.AccountIdGenerator;
import app.core.account.AccountProvider;
import app.core.account.AccountStore;
import app.core.account.DefaultAccountProvider;
import app.core.db.ObjectDatabase;
import app.core.db.ObjectDatabaseException;
import app.core.db.factory.Bootstrap;
import app.core.db.factory.ComponentFactory;
import app.core.db.factory.ResourceFactory;
import app.core.db.factory.ServiceBundle;
import app.core.db.prefs.CachePaths;
import app.core.db.prefs.PreferencesCache;
import app.core.db.prefs.PreferencesObserver;
import app.agent.platform.vpn.ConnectionMode;
import app.agent.platform.vpn.ResponseParser;
import app.core.net.listener.ResponseListener;
import app.handler.ServiceHandler;
import app.config.json.JsonMapper;
import app.logging.LogLevel;
import app.proxy.HandlerPool;
import app.proxy.ProxyService;
import app.proxy.startup.ProxyStartConfig;
import app.service.BaseCacheUsage;
import app.service.EventBus;
import app.service.EventDispatcher;
import app.service.ManagerService;
import app.service.ProxyConfig;
import app.service.ServiceConfig;
import app.service.StartupInfo;
import app.service.account.AccountManager;
import app.service.account.PreferencesManager;
import app.service.events.EventLogger;
import app.service.monitor.ConnectivityMonitor;
import app.service.monitor.MetricsSink;
import app.service.reporting.CacheUsageReporter;
import app.service.reporting.UsageListener;
import app.service.tracking.ConnectionState;
import app.config.policy.FileStore;
import app.service.tracking.NetworkCache;
import app.service.tracking.RequestQueue;
import app.service.tracking.StatsCollector;
import app.service.tracking.TrafficController;
import app.service.tracking.UsageSettings;
import app.service.tracking.UsageTracker;
import app.service.usage.UsageAggregator;
import app.service.usage.UsageAggregatorIntermediate;
import app.service.usage.sink.DefaultUsageSink;
import app.agent.text.utils.StringUtils;
import app.vpn.control.VpnController;

import com.mobophiles.agent.messaging.model.ConnectionType;
import com.mobophiles.cacheengine.CacheUtilities;
import com.mobophiles.common.config.MoboConfig;
import com.mobophiles.common.config.MoboConfigInstance;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;

public abstract class ClientManager implements ClientApi {
    public static final Logger LOGGER = LoggerFactory.INSTANCE.backend.getLogger(ClientApi.class.getSimpleName());
    /**
     * Guards initialized, shutDown, cacheEngine, statHandler and the state built in initialize;
     * initialize, shutdown, createCacheEngine, getManager and updateCallbacks all take it.
     */
    public final Object lock = new Object();
    /**
     * Set true only at the end of a fully successful initialize(); nothing shown sets it back to
     * false.
     */
    public boolean initialized;
    /**
     * Once true it stays true, so initialize() returns at once and createCacheEngine() throws; an
     * instance cannot be started again.
     */
    public boolean shutDown;
    public CacheEngine cacheEngine;

    public ClientManager(final CacheConfig cacheConfig, final ConnectionState connectionState, final ResponseParser responseParser, final AgentSettings context, final PreferenceStore settingsStore, final LifecycleRegistry lifecycle,
                         final ObjectDatabase database, final ServiceConfig serviceConfig, final ComponentFactory componentFactory, final ResourceFactory resourceFactory, final ProxyService proxyService, final ConnectionInfo connectionInfo,
                         final Random random, final EventBus eventBus, final DeviceInfoProvider deviceInfo, final ShutdownController shutdownController, final ConnectivityMonitor connectivityMonitor, final JsonMapper jsonMapper, final EventDispatcher eventDispatcher,
                         final FileStore fileStore, final TrafficController trafficController, final NetworkCache networkCache, final MetricsSink metricsSink,
                         final Bootstrap bootstrap, final Notifier notifier, final ConnectivityState connectivityState, final BaseCacheUsage baseCacheUsage, final RequestQueue requestQueue, final ProxyConfig proxyConfig,
                         final ServiceHandler serviceHandler,final Session session, final ProxyController proxyController, final ConnectionStats connectionStats, final EventLogger eventLogger, final TaskScheduler scheduler,
                         final VpnController vpnController, final NetworkNotifier networkNotifier) {
        this.cacheConfig = cacheConfig;
        this.connectionState = connectionState;
        this.responseParser = responseParser;
        this.context = context;
        this.settingsStore = settingsStore;
        this.lifecycle = lifecycle;
        this.database = database;
        this.serviceConfig = serviceConfig;
        this.componentFactory = componentFactory;
        this.resourceFactory = resourceFactory;
        this.proxyService = proxyService;
        this.connectionInfo = connectionInfo;
        this.metricsSink = metricsSink;
        this.bootstrap = bootstrap;
        this.random = random;
        this.eventBus = eventBus;
        this.deviceInfo = deviceInfo;
        this.shutdownController = shutdownController;
        this.connectivityMonitor = connectivityMonitor;
        this.jsonMapper = jsonMapper;
        this.eventDispatcher = eventDispatcher;
        this.fileStore = fileStore;
        this.trafficController = trafficController;
        this.networkCache = networkCache;
        this.notifier = notifier;
        this.connectivityState = connectivityState;
        this.baseCacheUsage = baseCacheUsage;
        this.requestQueue = requestQueue;
        // Maps the global allow-tethering flag inversely onto the restriction: allowed turns it
        // off, otherwise it is turned on. It is subscribed in initialize() and unsubscribed in
        // shutdown() and releaseFailedInitialize().
        this.configListener = new ConfigListener() {
            @Override
            public void onConfigLoaded(final ConfigLoadedEvent event) {
                if (event.config.getGlobal().isAllowTethering()) {
                    setTetheringRestriction(false);
                } else {
                    setTetheringRestriction(true);
                }
            }
        };
        this.proxyConfig = proxyConfig;
        this.serviceHandler = serviceHandler;
        this.session = session;
        this.proxyController = proxyController;
        this.connectionStats = connectionStats;
        this.eventLogger = eventLogger;
        this.scheduler = scheduler;
        this.vpnController = vpnController;
        this.networkNotifier = networkNotifier;
    }

    @Override
    public CacheEngine createCacheEngine(final Integer cacheId, final int processId, final boolean sharedCache, final boolean secureMode, final String dataDirectory, final String cacheDir,
                                               final ConfigBundle config, final CacheOptions options) throws FileNotFoundException, ConfigException {
        // Builds the engine on the first successful call only; later calls return that same
        // instance and ignore every argument, including a different processId or cacheDir.
        synchronized (this.lock) {
            // Both not-ready states are reported as FileNotFoundException, the checked exception
            // this method declares, so callers must catch it either way.
            if (!this.initialized) {
                throw new FileNotFoundException("Manager not initialized.");
            }
            if (this.shutDown) {
                throw new FileNotFoundException("Manager shut down");
            }
            // processId, secureMode and cacheDir are written into the shared cacheConfig here,
            // which the engine below is built with.
            if (this.cacheEngine == null) {
                this.cacheConfig.processId = processId;
                this.cacheConfig.secureMode = secureMode;
                this.cacheConfig.cacheDir = cacheDir;
                // The log name changes only when cacheId is null; for example a debug build with
                // processId 42 logs as "cache_pid42", a release build as "cache".
                if (cacheId == null) {
                    if (BuildFlags.DEBUG) {
                        LoggerFactory.INSTANCE.setLogName("cache_pid" + Integer.toString(this.cacheConfig.processId));
                    } else {
                        LoggerFactory.INSTANCE.setLogName("cache");
                    }
                }
                LOGGER.debug("initialize entered");
                LOGGER.debug("mobo_runtime_dir=" + MoboPaths.BIN_DIR);
                CachePaths.init();
                LOGGER.warn("CacheDir = " + CachePaths.getCacheDir());
                // A failure here is logged and dropped, so the engine is still built and
                // cacheConfig.account keeps whatever value it had before.
                try {
                    this.cacheConfig.account = this.accountManager.getNonMobolizedAccount();
                } catch (final Exception e) {
                    LOGGER.error("Error creating Non-mobolized account, ignoring: " + e.getMessage());
                }
                MoboConfigInstance.get(this.accountStore);
                // The engine takes the account, preference, usage and service parts that
                // initialize() created, which is why initialize() has to succeed first.
                final DefaultCacheEngine engine = new DefaultCacheEngine(this.cacheConfig, this.accountManager, this.accountProvider, this.preferencesObserver, this.serviceBundle, this.managerService, this.deviceInfo, this.accountStore, new RequestStats(),
                    this.usageTracker, this.random, this.context, this.responseParser, config, this.trafficController, options, this.baseCacheUsage);
                this.cacheEngine = engine;
                engine.start();
            }
            return this.cacheEngine;
        }
    }

    public abstract void logError(String error);

    @Override
    public ManagerService getManager() {
        synchronized (this.lock) {
            if (!this.initialized) {
                LOGGER.warn("Manager not initialized.");
                return null;
            }
            if (this.shutDown) {
                LOGGER.warn("Manager already shut down.");
                return null;
            }
            return this.managerService;
        }
    }

    @Override
    public void shutdown() {
        synchronized (this.lock) {
            if (this.initialized) {
                if (this.shutDown) {
                    LOGGER.warn("Manager already shut down.");
                    return;
                }
                this.shutDown = true;
                // The listener is removed before the restriction is reset, so a config event
                // cannot turn the restriction back on afterwards.
                this.eventBus.unsubscribe(this.configListener);
                try {
                    this.setTetheringRestriction(false);
                } catch (RuntimeException e) {
                    LOGGER.warn("Error resetting tethering restriction.");
                }
                try {
                    this.proxyService.stop();
                } catch (InterruptedException | RuntimeException e) {
                    LOGGER.warn("Error stopping the proxy.");
                }
                // Cleared in finally whether stop succeeds or not; after this updateCallbacks()
                // accepts only a null handler, since it compares by reference.
                if (this.statHandler != null) {
                    try {
                        this.statHandler.stop(10000);
                    } catch (RuntimeException e) {
                        LOGGER.warn("Error shutting down MMC thread.");
                    }
                    finally {
                        this.statHandler = null;
                    }
                }
                try {
                    // The intermediate, which initStatHandler() linked to the aggregator, is
                    // stopped before the aggregator is flushed.
                    UsageAggregatorIntermediate.INSTANCE.stop();
                } catch (RuntimeException e) {
                    LOGGER.warn("Error shutting down Data Usage Aggregator Intermediate.");
                }
                try {
                    // The flush runs under the aggregator's own monitor, the same singleton that
                    // initStatHandler() wires up.
                    synchronized (UsageAggregator.INSTANCE) {
                        UsageAggregator.INSTANCE.flush();
                    }
                } catch (RuntimeException e) {
                    LOGGER.warn("Error shutting down Data Usage Aggregator.");
                }
                if (this.cacheConfig.workerThread != null) {
                    try {
                        this.cacheConfig.workerThread.stop(10000);
                    } catch (RuntimeException e) {
                        LOGGER.warn("Error shutting down MMC thread.");
                    }
                    finally {
                        // Cleared in finally so a failed stop does not leave the old worker thread
                        // in the shared cacheConfig.
                        this.cacheConfig.workerThread = null;
                    }
                }
                if (this.cacheEngine != null) {
                    try {
                        // uninitializeCacheEngine() joins all its step failures into one
                        // RuntimeException, which this catch logs; the field is cleared in finally
                        // either way.
                        this.uninitializeCacheEngine(this.cacheEngine);
                    } catch (RuntimeException e) {
                        LOGGER.warn("Error uninitializing CacheEngine");
                    }
                    finally {
                        this.cacheEngine = null;
                    }
                }
                try {
                    this.baseCacheUsage.stop(10000);
                } catch (RuntimeException e) {
                    LOGGER.warn("Error stopping BaseCacheUsage thread.");
                }
                try {
                    // The database goes last, after the engine and the usage thread that were
                    // built on its account and preference managers.
                    this.database.deinitialize();
                } catch (RuntimeException e) {
                    LOGGER.warn("Error stopping ODB thread.");
                }
            } else {
                LOGGER.warn("Manager not initialized.");
            }
        }
    }

    /**
     * May only be called after initialize(). It must be given the same StatHandler instance,
     * compared by reference, or it throws IllegalStateException. It re-registers the config
     * callback and the unexpected-initialization callback. The restart check is not run again:
     * this run has already cleared the shutdown timestamp, so it would count itself.
     */
    @Override
    public void updateCallbacks(final StatHandler statHandler, final Callback<MoboConfig> moboConfigChangeCallback, final Callback<Void> unexpectedInitializationNotificationCallback, final Class<?> statsClass) {
        // Holds the lock so the callbacks cannot change while initialize() or shutdown() is
        // running.
        synchronized (this.lock) {
            if (!this.initialized) {
                throw new IllegalStateException("Attempting to update uninitialized ClientManager!");
            }
            if (this.statHandler != statHandler) {
                throw new IllegalStateException("Unexpected update of statHandler!");
            }
            this.updateMoboConfig(moboConfigChangeCallback);
            this.unexpectedInitCallback = unexpectedInitializationNotificationCallback;
        }
    }

    /**
     * Not synchronized itself; initialize() calls it while holding the lock. It counts unexpected
     * starts within the configured period and, at or above the threshold, disables the client and
     * throws. Example: threshold 3, period one hour, stored starts 90, 40 and 10 minutes ago plus
     * this one; the scan counts now, 10 and 40 and stops at 90, giving 3, so the client is
     * disabled.
     */
    public final void handleUnexpectedRestarts(final Callback<Void> unexpectedInitializationNotificationCallback) {
        if (this.unexpectedInitCallback != unexpectedInitializationNotificationCallback) {
            LOGGER.debug("Updating unexpectedInitializationNotificationCallback was " + this.unexpectedInitCallback + " now " + unexpectedInitializationNotificationCallback);
            this.unexpectedInitCallback = unexpectedInitializationNotificationCallback;
        }
        // Read up front; when the lifecycle is blocked, disabling is skipped even past the
        // threshold, though the history is still updated.
        final boolean blocked = this.lifecycle.isBlocked();
        final RestartTracker restartTracker = new RestartTracker(this.context, MoboConfigInstance.get().getGlobal(), this.restartCheckEnabled, this.eventLogger);
        final RestartHistory restartHistory = new RestartHistory(restartTracker.context);
        restartTracker.lastShutdownTime = restartTracker.context.getLong(ConfigKey.LAST_SHUTDOWN_TIMESTAMP);
        RestartTracker.LOGGER.debug("lastShutdownTime: " + restartTracker.lastShutdownTime);
        int recentRestarts;
        // the timestamp is cleared to -1 while running, so -1 here means the last run ended unexpectedly
        if (restartTracker.lastShutdownTime == -1L) {
            RestartTracker.LOGGER.warn("Starting after unexpected shutdown");
            restartTracker.eventLogger.logEvent(System.currentTimeMillis(), "Unexpected shutdown");
            if (unexpectedInitializationNotificationCallback != null && restartTracker.context.isReportingEnabled()) {
                unexpectedInitializationNotificationCallback.callback(null);
            }
            // The current start is added only when restartCheckEnabled is true; when it is false,
            // the stored starts are still counted and written back.
            if (restartTracker.enabled) {
                final long now = System.currentTimeMillis();
                restartHistory.times.add(now);
            }
            final long periodStart = System.currentTimeMillis() - restartTracker.config.getUnexpectedInitializationDisablePeriodMillis();
            // A HashSet, so starts with the same millisecond value count once.
            final Set<Long> recentTimes = new HashSet<Long>();
            // newest first, stopping at the first restart outside the period
            final Iterator<Long> iterator = restartHistory.times.descendingIterator();
            while (iterator.hasNext()) {
                final Long time = iterator.next();
                if (time <= periodStart) {
                    break;
                }
                recentTimes.add(time);
                RestartHistory.LOGGER.debug("getTimes: Adding " + time);
            }
            recentRestarts = recentTimes.size();
            final int threshold = restartTracker.config.getUnexpectedInitializationDisableThreshold();
            // pollFirst drops from the front, the end the descending scan reaches last, so the
            // oldest entries go until at most threshold remain.
            while (restartHistory.times.size() > threshold) {
                restartHistory.times.pollFirst();
            }
            final Set<String> timeStrings = new HashSet<String>();
            for (final Long time : restartHistory.times) {
                RestartHistory.LOGGER.debug("buildInitTimesStrings: Adding " + time);
                timeStrings.add(String.valueOf(time));
            }
            // Stored as a set of strings, which keeps no order; the order comes from however
            // RestartHistory reloads them.
            restartHistory.context.setStringSet(ConfigKey.UNEXPECTED_INITIALIZATION_TIMES, timeStrings);
        } else {
            // A clean previous shutdown counts zero, so only the simulate flag can still lead to
            // disabling.
            recentRestarts = 0;
        }
        final boolean tooManyRestarts = recentRestarts >= restartTracker.config.getUnexpectedInitializationDisableThreshold();
        final boolean simulateTooMany = restartTracker.context.getBoolean(ConfigKey.SIMULATE_TOO_MANY_UNEXPECTEDINITS);
        if ((tooManyRestarts || simulateTooMany) && !blocked) {
            // Release builds disable on either condition. Debug builds disable only when the
            // simulate flag is set, so a real excess alone passes through.
            if (!BuildFlags.DEBUG || this.context.getBoolean(ConfigKey.SIMULATE_TOO_MANY_UNEXPECTEDINITS)) {
                // The disabled flag is persisted before shutdown and disableClient run. The
                // exception is unchecked, since no throws is declared, so initialize() rethrows it
                // after releasing what it started.
                this.context.setBoolean(ConfigKey.DISABLED_EXCESSIVE_RESTARTS, true);
                this.shutdownController.shutdown();
                this.disableClient("Too many unexpected initializations, disabling!", true);
                throw new ClientInitException("Too many unexpected initializations, disabling!");
            }
        }
    }

    /**
     * Does nothing if already initialized or shut down. initialized becomes true only on the last
     * step, so any failure leaves it false and a later call retries from the start. Every failure
     * is passed to logError, and what the failed call had started is released. RuntimeExceptions
     * are rethrown as they are, and other throwables are wrapped in ClientInitException.
     */
    public void initialize(final StatHandler statHandler, final Callback<MoboConfig> moboConfigChangeCallback, final Callback<Void> unexpectedInitializationNotificationCallback, final Class<?> statsClass, final boolean skipRestartCheck) {
        try {
            synchronized (this.lock) {
                if (this.initialized || this.shutDown) {
                    return;
                }
                LOGGER.warn(StartupInfo.getStartupBanner());
                // Stored before any check can fail, so it stays set even when this attempt fails.
                this.statHandler = statHandler;
                // A persisted disable stops the start before the proxy or the listener is started;
                // releaseFailedInitialize still runs and stops them defensively.
                if (this.context.getBoolean(ConfigKey.MMC_CLIENT_DISABLED)) {
                    this.disableClient("Client disabled due to instructions from the MMC", false);
                    throw new ClientInitException("initCacheEngine... Client disabled by the MMC");
                }
                // The setting holds an ordinal as text, for example "1" selects
                // DebugMode.values()[1]; non-numeric or out-of-range text throws and fails the
                // start.
                HandlerPool.debugMode = DebugMode.values()[Integer.parseInt(this.context.getString(ConfigKey.DEBUG_MODE))];
                // The cast throws ClassCastException unless this instance is an
                // AndroidClientManager, so only that subclass can be initialized.
                final Resources resources = ((AndroidClientManager) this).androidContext.getResources();
                // The embedded YAML asset is copied with the last flag false; if the global config
                // then cannot be read, the copy is repeated with it true.
                CacheUtilities.moveAssetToDirectory(resources, this.context.getString(ConfigKey.EMBEDDED_YML_FILENAME), CacheUtilities.g_yamlPath, false);
                try {
                    MoboConfigInstance.get().getGlobal();
                } catch (IllegalStateException e) {
                    CacheUtilities.moveAssetToDirectory(resources, this.context.getString(ConfigKey.EMBEDDED_YML_FILENAME), CacheUtilities.g_yamlPath, true);
                }
                this.eventBus.subscribe(this.configListener);
                final MoboPaths binDir = MoboPaths.BIN_DIR;
                // A missing bin directory, or a path shorter than 5 characters such as "/tmp",
                // counts as unset and the paths are rebuilt. The debug line further down logs the
                // value read before this reset.
                if (binDir == null || binDir.path.length() < 5) {
                    LOGGER.debug("MoboPaths.BIN_DIR is null, reseting values");
                    CacheUtilities.setMoboPaths(((AndroidClientManager) this).androidContext, this.context.getBoolean(ConfigKey.SAVE_TO_SDCARD));
                }
                final LogLevel logLevel = LoggerFactory.INSTANCE.backend.getLevel();
                // Started before the restart check, so if the check throws,
                // releaseFailedInitialize is the one that stops the proxy.
                this.proxyService.start();
                if (!skipRestartCheck) {
                    this.handleUnexpectedRestarts(unexpectedInitializationNotificationCallback);
                }
                // Overwritten only after the restart check, which must read the value the previous
                // run left. It stays -1 until something outside this method records a shutdown.
                this.context.setLong(ConfigKey.LAST_SHUTDOWN_TIMESTAMP, -1L);
                LOGGER.debug("Cleared lastShutdownTime");
                final String reason = this.context.getString(ConfigKey.UNEXPECTED_SHUTDOWN_REASON);
                // A stored reason is reported once, if reporting is enabled, and is cleared either
                // way so the next start does not report it again.
                if (!reason.isEmpty()) {
                    if (this.context.isReportingEnabled()) {
                        this.notifier.report(12, "Unexpected shutdown detected", reason, true, true);
                    }
                    this.context.setString(ConfigKey.UNEXPECTED_SHUTDOWN_REASON, "");
                }
                final boolean dcpForwardingEnabled = MoboConfigInstance.get().getGlobal().getDcpForwardingEnabledDefaultUserSetting();
                boolean duplicateResponse = false;
                if (this.context.hasValue(ConfigKey.DUPLICATE_RESPONSE)) {
                    duplicateResponse = this.context.getBoolean(ConfigKey.DUPLICATE_RESPONSE);
                } else {
                    duplicateResponse = this.context.getBoolean(ConfigKey.DUPLICATE_RESPONSE);
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("MoboPaths.BIN_DIR: " + binDir + " DEBUG_MODE: " + HandlerPool.debugMode.name() + " LOGGING LEVEL: " + logLevel + " PREF_DUPLICATE_RESPONSE: " + duplicateResponse + " DCP Forwarding: " + dcpForwardingEnabled);
                }
                // The callback is stored and the config fetched first, because the database takes
                // the global config on initialize.
                final MoboConfig moboConfig = this.updateMoboConfig(moboConfigChangeCallback);
                this.database.initialize(true, true, moboConfig.getGlobal());
                final PreferencesManager preferencesManager = this.database.getPreferencesManager();
                final PreferencesCache preferences = new PreferencesCache(preferencesManager);
                this.preferencesObserver = preferences;
                // Takes the first snapshot under the cache's own monitor; the listener registered
                // next receives later changes.
                synchronized (preferences) {
                    preferences.value = preferences.source.get();
                }
                preferencesManager.addObjectManagerListener(new PreferencesListener(this.preferencesObserver, LOGGER));
                preferencesManager.addObjectManagerListener(new ContextListener(this.context));
                this.serviceBundle = this.componentFactory.createServiceBundle();
                this.accountStore = new AccountStore();
                this.accountManager = this.database.getAccountManager();
                final AccountIdGenerator accountIdGenerator = new AccountIdGenerator();
                this.accountProvider = new DefaultAccountProvider(this.accountManager, accountIdGenerator);
                final UsageSettings usageSettings = new UsageSettings();
                final LinkedList<ResponseListener> responseSubscribers = new LinkedList<ResponseListener>();
                this.usageTracker = new UsageTracker(this.accountManager, usageSettings, responseSubscribers);
                this.proxyController.setConnectionType(this.connectionInfo.connectionType);
                final CacheUsageReporter usageReporter = new CacheUsageReporter(this.accountManager, this.accountProvider, this.baseCacheUsage);
                // Needs this.statHandler, which was stored at the start of this method, and wires
                // the aggregator singletons before the usage thread starts.
                this.initStatHandler(usageReporter);
                this.baseCacheUsage.start();
                try {
                    this.baseCacheUsage.setAccounts(this.accountManager.getAll(), false);
                } catch (ObjectDatabaseException e) {
                    // Wrapped as IllegalStateException, a RuntimeException, so the outer catch
                    // rethrows it unchanged after cleanup.
                    throw new IllegalStateException(e);
                }
                this.managerService = new ManagerService(true, this.accountManager, usageReporter, this.componentFactory.createEventStore(), this.componentFactory.createSessionStore(), MoboConfigInstance.get().getGlobal(), this.context.getInt(ConfigKey.CACHE_PERCENT), this.settingsStore, this.baseCacheUsage);
                this.connectionState.connectionType = this.connectionInfo.connectionType;
                this.cacheConfig.configure(this.connectionInfo.connectionType, this.connectionInfo.hostName, ConnectionFactory.create(((AndroidClientManager) this).androidContext, this.connectionInfo.connectionType, this.context, true), this.context, this.settingsStore);
                // True only for the WIFI connection type; every other type leaves wifiConnected
                // false.
                this.connectivityState.wifiConnected = this.connectionInfo.connectionType.equals(ConnectionType.WIFI);
                this.cacheConfig.duplicateResponse = duplicateResponse;
                this.lifecycle.attachDatabase(this.database);
                this.lifecycle.attachAccountManager(this.accountManager);
                this.lifecycle.attachPreferences(preferencesManager);
                this.lifecycle.attachManagerService(this.managerService);
                LOGGER.debug("initializeMmc...");
                this.initMmc(preferencesManager);
                if (this.responseParser.getMode() == ConnectionMode.VPN) {
                    LOGGER.debug("enableChromeDCPCaching...");
                    this.cacheConfig.setChromeDcpCaching(this.context.getBoolean(ConfigKey.CHROME_DCP_CACHING_ENABLE));
                }
                LOGGER.debug("setTetheringRestriction...");
                // Restricted at startup; the config listener can lift the restriction later if the
                // loaded config allows tethering.
                this.setTetheringRestriction(true);
                this.context.setCurrentTimestamp(ConfigKey.NOT_RUNNING_SINCE_TIMESTAMP);
                // The default from SettingsDefaults is written only when the key is missing, so an
                // existing value is never replaced.
                if (this.context.hasKey(ConfigKey.OPTIMIZATION_LEVEL, false)) {
                    LOGGER.trace("OPTIMIZATION_LEVEL exists, created=" + false);
                } else {
                    final SettingsDefaults settingsDefaults = new SettingsDefaults();
                    final String defaultValue = settingsDefaults.getValue(ConfigKey.OPTIMIZATION_LEVEL).asString();
                    LOGGER.warn("OPTIMIZATION_LEVEL doesn't exist, creating with default=" + defaultValue);
                    this.context.setString(ConfigKey.OPTIMIZATION_LEVEL, defaultValue);
                }
                // Set last, so an exception from any earlier step leaves the manager uninitialized
                // and able to retry.
                this.initialized = true;
                LOGGER.warn("ClientManager initialized");
            }
        } catch (RuntimeException e) {
            this.logError("initializeDatabase FAILED! (Exception) " + e.getMessage());
            this.releaseFailedInitialize();
            throw e;
        } catch (Throwable e) {
            this.logError("initializeDatabase FAILED! (Exception) " + e.getMessage());
            this.releaseFailedInitialize();
            // Checked exceptions and Errors are wrapped here, so callers see only unchecked
            // exceptions.
            throw new ClientInitException(e);
        }
    }

    /**
     * Undoes what a failed initialize() subscribed and started, since shutdown() skips a manager
     * that is not initialized.
     */
    public final void releaseFailedInitialize() {
        synchronized (this.lock) {
            try {
                this.eventBus.unsubscribe(this.configListener);
            } catch (IllegalArgumentException e) {
                // the failure came before the listener was subscribed
            }
            try {
                this.proxyService.stop();
            } catch (InterruptedException | RuntimeException e) {
                LOGGER.warn("Error stopping the proxy.");
            }
            // Called even when the failure came before baseCacheUsage.start(), as for the MMC
            // disable check.
            this.baseCacheUsage.stop(10000);
        }
    }

    public abstract void disableClient(String error, boolean moreInfo);

    /**
     * Fills the process-wide UsageAggregator and UsageAggregatorIntermediate singletons with fresh
     * stores from the factory and links them both ways, then calls statHandler.init last, once the
     * aggregator is fully wired. Each call overwrites the fields of those shared singletons.
     */
    public void initStatHandler(UsageListener usageListener) {
        ProxyStartConfig start = new ProxyStartConfig();
        start.statHandler = statHandler;
        start.eventLogger = eventLogger;
        start.scheduler = scheduler;
        start.vpnController = vpnController;
        
        UsageAggregator aggregator = UsageAggregator.INSTANCE;
        aggregator.eventStore = componentFactory.createEventStore();
        aggregator.sessionStore = componentFactory.createSessionStore();
        aggregator.auditLog = componentFactory.createAuditLog();
        aggregator.metricsCollector = componentFactory.createMetricsCollector();
        aggregator.syncQueue = componentFactory.createSyncQueue();
        DefaultUsageSink usageSink = aggregator.usageSink = DefaultUsageSink.INSTANCE;
        aggregator.config = MoboConfigInstance.get().getGlobal();
        aggregator.metricsSink = metricsSink;
        aggregator.notifier = eventDispatcher;
        // Runs after the aggregator has its stores, config, sinks and notifier, and before its
        // stats and scheduler are set.
        bootstrap.initialize();
        aggregator.connectionStats = connectionStats;
        aggregator.scheduler = scheduler;

        UsageAggregatorIntermediate intermediate = UsageAggregatorIntermediate.INSTANCE;
        intermediate.usageSink = usageSink;
        intermediate.aggregator = aggregator;
        // The intermediate takes the aggregator's event-logger slot, so events pass through the
        // intermediate, which holds the aggregator and the shared usage sink.
        aggregator.eventLogger = intermediate;
        
        statHandler.init(start);
    }
    
    /**
     * Runs three cleanup steps that do not depend on each other and catches each one, so all three
     * always run. The messages are then joined with newlines into one RuntimeException; for
     * example, failures "a" and "b" give "a\nb".
     */
    public final void uninitializeCacheEngine(final CacheEngine cacheEngine) {
        final List<String> errorMessages = new ArrayList<String>();
        try {
            cacheEngine.close(true);
        }
        catch (RuntimeException e) {
            errorMessages.add(e.getMessage());
        }
        try {
            final CacheDatabase database = cacheEngine.getDatabase();
            // The task handle is cancelled and cleared under the database's monitor, so code
            // holding that monitor never sees a cancelled but still set handle.
            synchronized (database) {
                if (database.taskHandle != null) {
                    ((TaskScheduler.ScheduledTaskHandle)database.taskHandle).cancel();
                    database.taskHandle = null;
                }
            }
        }
        catch (RuntimeException e) {
            errorMessages.add(e.getMessage());
        }
        try {
            final CacheRegistry registry = cacheEngine.getRegistry();
            // Every entry is released before both maps are cleared; an exception during release
            // skips the clearing and is collected.
            for (final CacheRegistry.CacheEntry entry : registry.entries.values()) {
                entry.release();
            }
            registry.entries.clear();
            registry.pending.clear();
        }
        catch (RuntimeException e) {
            errorMessages.add(e.getMessage());
        }
        if (!errorMessages.isEmpty()) {
            throw new RuntimeException(StringUtils.join(errorMessages, "\n"));
        }
    }
    
    /**
     * Replaces the stored callback only when a different reference is given, logs the change, and
     * returns the config fetched with the current callback.
     */
    public final MoboConfig updateMoboConfig(final Callback<MoboConfig> moboConfigChangeCallback) {
        if (this.moboConfigCallback != moboConfigChangeCallback) {
            LOGGER.debug("Updating moboConfigChangeCallback was " + this.moboConfigCallback + " now " + moboConfigChangeCallback);
            this.moboConfigCallback = moboConfigChangeCallback;
        }
        return MoboConfigInstance.get(this.moboConfigCallback);
    }
    
    /**
     * Passed to RestartTracker as its enabled flag; it decides whether the current start is added
     * to the restart history.
     */
    public boolean restartCheckEnabled = true;
    public Callback<Void> unexpectedInitCallback;
    public Callback<MoboConfig> moboConfigCallback;
    public final ConfigListener configListener;
    public AccountProvider accountProvider;
    public AccountManager accountManager;
    public AccountStore accountStore;
    public ManagerService managerService;
    /**
     * Set at the start of initialize() and cleared by shutdown(); updateCallbacks() requires the
     * same reference.
     */
    public StatHandler statHandler;
    public ServiceBundle serviceBundle;
    public final CacheConfig cacheConfig;
    public final ConnectionState connectionState;
    public final ResponseParser responseParser;
    public final EventLogger eventLogger;
    /**
     * The persisted key-value settings that hold the disable flags, debug mode, timestamps and
     * shutdown reason.
     */
    public final AgentSettings context;
    public final PreferenceStore settingsStore;
    public final LifecycleRegistry lifecycle;
    public final ObjectDatabase database;
    public final ServiceConfig serviceConfig;
    public final ComponentFactory componentFactory;
    public final ResourceFactory resourceFactory;
    public final ProxyService proxyService;
    public final ConnectionInfo connectionInfo;
    public final MetricsSink metricsSink;
    public final Bootstrap bootstrap;
    public final Random random;
    public final EventBus eventBus;
    public final DeviceInfoProvider deviceInfo;
    public final ShutdownController shutdownController;
    public final ConnectivityMonitor connectivityMonitor;
    public final JsonMapper jsonMapper;
    public final EventDispatcher eventDispatcher;
    public final FileStore fileStore;
    public final TrafficController trafficController;
    public final Notifier notifier;
    public final NetworkCache networkCache;
    public ConnectivityState connectivityState;
    public final BaseCacheUsage baseCacheUsage;
    public RequestQueue requestQueue;
    public final ProxyConfig proxyConfig;
    public ServiceHandler serviceHandler;
    public final Session session;
    public final ProxyController proxyController;
    public final ConnectionStats connectionStats;
    public final TaskScheduler scheduler;
    public final NetworkNotifier networkNotifier;
    
    public PreferencesObserver preferencesObserver;
    public UsageTracker usageTracker;
    public final VpnController vpnController;
    public StatsCollector statsCollector;
    
    /**
     * Called near the end of initialize(), after the lifecycle registry has the database,
     * accounts, preferences and manager service.
     */
    public abstract void initMmc(PreferencesManager preferencesManager);
    
    /**
     * Called with true during initialize(), with false in shutdown(), and from the config listener
     * whenever a config is loaded.
     */
    public abstract void setTetheringRestriction(boolean enable);
}
