/*
 * Adapts the client manager to Android. The constructor hands every dependency except the Android
 * Context to ClientManager and keeps the Context for device lookups. initMmc schedules a repeating
 * job that posts logs, using the device's ANDROID_ID as the token. shutdown cancels that job and
 * then runs the base shutdown, both under the shared lock. disableClient turns the ENABLED setting
 * off and may notify the user, and setTetheringRestriction only flips a volatile flag.
 */
package agent.connectivity.v4;

import android.content.Context;
import android.provider.Settings;

import agent.connectivity.Session;

import app.agent.platform.vpn.ResponseParser;
import app.agent.platform.wireless.state.DeviceState;
import app.agent.service.device.DeviceInfoSource;
import app.agent.service.messaging.Serializer;
import app.cache.config.CacheConfig;
import app.cache.config.ConnectionInfo;
import app.cache.config.DeviceInfoProvider;
import app.cache.state.ConnectivityState;
import app.config.json.JsonMapper;
import app.config.policy.ConfigKey;
import app.config.policy.AgentSettings;
import app.config.policy.FileStore;
import app.config.policy.PreferenceStore;
import app.config.policy.SchedulerBackend;
import app.config.policy.TaskScheduler;
import app.core.db.ObjectDatabase;
import app.core.db.factory.Bootstrap;
import app.core.db.factory.ComponentFactory;
import app.core.db.factory.ResourceFactory;
import app.handler.ServiceHandler;
import app.proxy.ProxyService;
import app.service.BaseCacheUsage;
import app.service.EventBus;
import app.service.EventDispatcher;
import app.service.ProxyConfig;
import app.service.ServiceConfig;
import app.service.account.PreferencesManager;
import app.service.events.EventLogger;
import app.service.monitor.ConnectivityMonitor;
import app.service.monitor.MetricsSink;
import app.service.tracking.ConnectionState;
import app.service.tracking.NetworkCache;
import app.service.tracking.RequestQueue;
import app.service.tracking.TrafficController;
import app.vpn.control.VpnController;

import com.mobophiles.agent.messaging.model.AgentUtilTaskResult;

import java.util.Random;

/**
 * The client manager on Android: it holds the Android context, disables the client on request,
 * posts to the management console and keeps the tethering restriction. A clean shutdown records
 * its time, so the next start does not count as unexpected.
 */
public class AndroidClientManager extends ClientManager {
    /**
     * Used only to reach the content resolver for ANDROID_ID; the AgentSettings passed as context
     * goes to the superclass.
     */
    public final Context androidContext;
    /** Whether tethered devices are kept from using the client. */
    public volatile boolean tetheringRestricted;
    /**
     * Handle of the repeating log post: null until initMmc runs, and null again after shutdown
     * cancels it, so a second shutdown skips the cancel.
     */
    public SchedulerBackend.TaskHandle mmcTask;

    /**
     * The AgentSettings parameter is named context; it and every other parameter except
     * androidContext go to ClientManager unchanged and in the same order.
     */
    public AndroidClientManager(final Context androidContext, final CacheConfig cacheConfig, final ConnectionState connectionState, final ResponseParser responseParser, final AgentSettings context, final PreferenceStore settingsStore, final LifecycleRegistry lifecycle,
                                final ObjectDatabase database, final ServiceConfig serviceConfig, final ComponentFactory componentFactory, final ResourceFactory resourceFactory, final ProxyService proxyService, final ConnectionInfo connectionInfo,
                                final Random random, final EventBus eventBus, final DeviceInfoProvider deviceInfo, final ShutdownController shutdownController, final ConnectivityMonitor connectivityMonitor, final JsonMapper jsonMapper, final EventDispatcher eventDispatcher,
                                final FileStore fileStore, final TrafficController trafficController, final NetworkCache networkCache, final MetricsSink metricsSink,
                                final Bootstrap bootstrap, final Notifier notifier, final ConnectivityState connectivityState, final BaseCacheUsage baseCacheUsage, final RequestQueue requestQueue, final ProxyConfig proxyConfig,
                                final ServiceHandler serviceHandler, final Session session, final ProxyController proxyController, final ConnectionStats connectionStats, final EventLogger eventLogger, final TaskScheduler scheduler,
                                final VpnController vpnController, final NetworkNotifier networkNotifier) {
        super(cacheConfig, connectionState, responseParser, context, settingsStore, lifecycle, database, serviceConfig, componentFactory, resourceFactory, proxyService, connectionInfo,
            random, eventBus, deviceInfo, shutdownController, connectivityMonitor, jsonMapper, eventDispatcher, fileStore, trafficController, networkCache, metricsSink,
            bootstrap, notifier, connectivityState, baseCacheUsage, requestQueue, proxyConfig, serviceHandler, session, proxyController, connectionStats, eventLogger, scheduler,
            vpnController, networkNotifier);
        this.androidContext = androidContext;
    }

    @Override
    public void logError(String error) {
        LOGGER.error(error);
    }

    /** Turns the client off; with moreInfo, the user is told why when reporting is on. */
    @Override
    public void disableClient(String error, boolean moreInfo) {
        LOGGER.error("Disabling client: " + error);
        // The setting is written before the optional notification, so the client is off even when
        // reporting is disabled or moreInfo is false.
        context.setBoolean(ConfigKey.ENABLED, false);
        if (moreInfo && context.isReportingEnabled()) {
            // The notification has id 13, is not ongoing and alerts; report passes no icon name,
            // so the notifier chooses the icon.
            notifier.report(13, "Client disabled", error, false, true);
        }
    }

    /** Posts the agent's logs to the management console now and then at the configured interval. */
    @Override
    public void initMmc(PreferencesManager preferencesManager) {
        // Read once per initMmc call and captured by the task; String.valueOf turns a null
        // ANDROID_ID into the text "null".
        final String token = String.valueOf(Settings.Secure.getString(androidContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        // With an initial delay of 0 the first post is immediate; the period is read once here, so
        // a later change of the interval setting applies only at the next initMmc.
        mmcTask = TaskScheduler.INSTANCE.schedule(new Runnable() {
            @Override
            public void run() {
                // The console address is read on every run, so a changed address takes effect at
                // the next post without rescheduling.
                MessagePoster.postLogs(new DeviceState(), new DeviceInfoSource(), context, new AgentUtilTaskResult(), token,
                    context.getString(ConfigKey.MANAGEMENT_CONSOLE_ADDRESS), LOGGER, new Serializer());
            }
        }, 0, context.getLong(ConfigKey.MANAGEMENT_CONSOLE_REQUEST_INTERVAL));
    }

    @Override
    public void setTetheringRestriction(boolean enable) {
        LOGGER.debug("Tethering restriction " + (enable ? "on" : "off"));
        // Volatile, so a thread that reads the flag sees the latest call.
        tetheringRestricted = enable;
    }

    /** Shuts down as ClientManager does; only a shutdown that really ran records its time. */
    @Override
    public void shutdown() {
        synchronized (lock) {
            // Captured before super.shutdown runs, so the timestamp decision reflects the state at
            // entry, not the flags the base shutdown leaves behind.
            boolean running = initialized && !shutDown;
            // The log job is cancelled before the base shutdown, so no further post is scheduled
            // once shutdown begins.
            if (mmcTask != null) {
                ((TaskScheduler.ScheduledTaskHandle) mmcTask).cancel();
                mmcTask = null;
            }
            super.shutdown();
            if (running) {
                // Written only after the base shutdown returns, so a shutdown that throws records
                // no time.
                context.setLong(ConfigKey.LAST_SHUTDOWN_TIMESTAMP, System.currentTimeMillis());
            }
        }
    }
}
