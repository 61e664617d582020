/*
 * Robolectric tests for AndroidClientManager and the proxy connection handler. Before each test
 * the YAML config asset is copied to a fresh temp directory and settings are built over the app's
 * shared preferences; start() builds a manager with mostly null collaborators, records it and
 * optionally initializes it, and tearDown shuts down every recorded manager and stops its proxy.
 * The fake notifier writes notification and proxy-enable calls into seen, which the initialize and
 * dataCompressionProxy tests compare with expected strings.
 */
package agent.connectivity.v4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.agent.core.AppSettings;
import app.agent.platform.vpn.ConnectionMode;
import app.agent.proxy.ProxyTracker;
import app.cache.DefaultCacheEngine;
import app.cache.config.CacheConfig;
import app.cache.config.CacheRegistry;
import app.cache.config.ConnectionInfo;
import app.cache.state.ConnectivityState;
import app.config.policy.*;
import app.core.db.ObjectDatabase;
import app.core.db.factory.Bootstrap;
import app.core.db.factory.ComponentFactory;
import app.proxy.ProxyService;
import app.proxy.ProxySettings;
import app.proxy.startup.ProxyStartConfig;
import app.service.BaseCacheUsage;
import app.service.EventBus;
import app.service.events.EventLogger;
import app.service.tracking.ConnectionState;

import com.mobophiles.agent.messaging.model.ConnectionType;
import com.mobophiles.cacheengine.CacheUtilities;
import com.mobophiles.common.config.DataCompressionProxyForwardingConfig;
import com.mobophiles.common.config.DataCompressionProxyManager;
import com.mobophiles.common.config.GlobalConfig;
import com.mobophiles.common.config.MoboConfigInstance;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The client's lifecycle, its cache engine and the data-compression proxy handler. */
@RunWith(RobolectricTestRunner.class)
public class ClientManagerTest {
    /** The settings with the proxy switch. */
    static class Settings extends SettingsContext implements AppSettings {
        /**
         * Read by isProxyEnabled; dataCompressionProxy turns it off for one call to check that the
         * handler then enables nothing.
         */
        boolean proxy = true;

        Settings(CachedPreferences prefs) {
            super(prefs);
        }

        public boolean isProxyEnabled() {
            return proxy;
        }
    }

    Application app = RuntimeEnvironment.getApplication();
    EventBus bus = new EventBus();
    Settings ctx;
    List<String> seen = new ArrayList<>();
    /**
     * Counts calls to the shutdown callback handed to each manager's constructor.
     */
    int shutdowns;
    List<AndroidClientManager> managers = new ArrayList<>();
    Notifier dns = new Notifier() {
        public Map<String, String> getMappings() {
            return null;
        }

        public void showNotification(int id, String title, String body, boolean ongoing, boolean alert, String icon) {
            seen.add(id + ":" + body);
        }

        public void cancelNotification(int id) {
        }

        public void show(int id) {
        }

        public void enableProxy(String label, int mode) {
            seen.add(label + "/" + mode);
        }
    };
    StatHandler stats = new StatHandler() {
        public void init(ProxyStartConfig start) {
        }

        public void stop(long timeoutMs) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // the settings read the config, so it is copied out before they are made
        CacheUtilities.moveAssetToDirectory(app.getResources(), "mobo_config.yml", Files.createTempDirectory("cfg").toString(), true);
        ctx = new Settings(new CachedPreferences(new SharedPreferencesStore(app.getSharedPreferences("t", 0)), new SettingsDefaults(), bus));
        ctx.setBoolean(ConfigKey.POST_USAGE_STATS, true);
        ctx.setString(ConfigKey.MANAGEMENT_CONSOLE_ADDRESS, "");
    }

    @After
    public void tearDown() throws InterruptedException {
        // Failed and already shut down managers are included, since start records each manager
        // before initializing it.
        for (AndroidClientManager m : managers) {
            m.shutdown();
            m.proxyService.stop();
        }
    }

    AndroidClientManager start(boolean initialize) {
        // ProxyController built as a java.lang.reflect.Proxy whose handler returns null for every
        // call.
        ProxyController proxy = (ProxyController) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ProxyController.class}, (p, m, a) -> null);
        // The supplier fixes the connection mode at PROXY, and the shutdown callback only
        // increments shutdowns.
        AndroidClientManager m = new AndroidClientManager(app, new CacheConfig(), new ConnectionState(), () -> ConnectionMode.PROXY, ctx, null, new LifecycleRegistry(),
            new ObjectDatabase(), null, new ComponentFactory(), null, new ProxyService(ctx, new ProxySettings(), dns, null), new ConnectionInfo(), new Random(), bus, null,
            () -> shutdowns++, null, null, null, null, null, null, null, new Bootstrap(), dns, new ConnectivityState(), new BaseCacheUsage(), null, null, null, null, proxy,
            null, new EventLogger(), TaskScheduler.INSTANCE, null, null);
        // Recorded before initialize so a start that throws still reaches tearDown and can be read
        // back as the last element.
        managers.add(m);
        if (initialize) {
            m.initialize(stats, null, null, null, false);
        }
        return m;
    }

    @Test
    public void initialize() {
        // With the client disabled, initialize must throw ClientInitException and leave no manager
        // service.
        ctx.setBoolean(ConfigKey.MMC_CLIENT_DISABLED, true);
        AndroidClientManager disabled = start(false);
        assertThrows(ClientInitException.class, () -> disabled.initialize(stats, null, null, null, false));
        assertNull(disabled.getManager());
        ctx.setBoolean(ConfigKey.MMC_CLIENT_DISABLED, false);

        // A stored shutdown reason is expected to appear as notification 12 with that text and
        // then be cleared to an empty string.
        ctx.setString(ConfigKey.UNEXPECTED_SHUTDOWN_REASON, "killed");
        AndroidClientManager m = start(true);
        assertTrue(CacheUtilities.g_yamlPath.endsWith("mobo_config.yml"));
        // A port above zero means the proxy service was given a port during initialization, and
        // while the client runs the last shutdown timestamp reads -1.
        assertTrue(m.proxyService.port > 0);
        assertEquals(-1L, ctx.getLong(ConfigKey.LAST_SHUTDOWN_TIMESTAMP));
        assertEquals(List.of("12:killed"), seen);
        assertEquals("", ctx.getString(ConfigKey.UNEXPECTED_SHUTDOWN_REASON));
        assertNotNull(m.database.getAccountManager());
        assertSame(m.managerService, m.getManager());
        // The first start fills the optimization level from SettingsDefaults; after shutdown a
        // stored level of 3 must survive the next start unchanged.
        assertEquals(new SettingsDefaults().getValue(ConfigKey.OPTIMIZATION_LEVEL).asString(), ctx.getString(ConfigKey.OPTIMIZATION_LEVEL));
        m.shutdown();
        ctx.setString(ConfigKey.OPTIMIZATION_LEVEL, "3");
        start(true);
        assertEquals("3", ctx.getString(ConfigKey.OPTIMIZATION_LEVEL));
    }

    @Test
    public void unexpectedRestarts() {
        // A timestamp of -1 marks a run that never shut down, so this start is expected to record
        // one unexpected initialization time.
        ctx.setLong(ConfigKey.LAST_SHUTDOWN_TIMESTAMP, -1L);
        start(true).shutdown();
        assertEquals(1, ctx.getStringSet(ConfigKey.UNEXPECTED_INITIALIZATION_TIMES).size());
        assertTrue(ctx.getLong(ConfigKey.LAST_SHUTDOWN_TIMESTAMP) > 0);
        // This start follows a clean shutdown, which wrote a positive timestamp, so no new time is
        // recorded.
        start(true).updateCallbacks(stats, null, null, null); // the running client is no restart
        assertEquals(1, ctx.getStringSet(ConfigKey.UNEXPECTED_INITIALIZATION_TIMES).size());
        // with this restart, the threshold is reached within the period; the oldest time is outside it
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        Set<String> times = new HashSet<>();
        long now = System.currentTimeMillis();
        // For threshold N the loop adds N-1 times, one to N-1 seconds back; with threshold 3 that
        // is now-1000 and now-2000. The extra time lies one millisecond past the period.
        for (int i = 1; i < global.getUnexpectedInitializationDisableThreshold(); i++) {
            times.add(String.valueOf(now - i * 1000L));
        }
        times.add(String.valueOf(now - global.getUnexpectedInitializationDisablePeriodMillis() - 1));
        ctx.setStringSet(ConfigKey.UNEXPECTED_INITIALIZATION_TIMES, times);
        // The new start brings the in-period count to N, so start throws, and the final size of N
        // holds only if the old time is dropped and the new one added.
        assertThrows(ClientInitException.class, () -> start(true));
        // what the failed start began is released: its proxy and its config listener
        AndroidClientManager failed = managers.get(managers.size() - 1);
        assertNull(failed.proxyService.thread);
        // Unsubscribing a listener that is no longer registered is expected to throw, which shows
        // the failed start removed its config listener.
        assertThrows(IllegalArgumentException.class, () -> bus.unsubscribe(failed.configListener));
        assertTrue(ctx.getBoolean(ConfigKey.DISABLED_EXCESSIVE_RESTARTS));
        // Across this test's three starts, the shutdown callback ran exactly once.
        assertEquals(1, shutdowns);
        assertEquals(global.getUnexpectedInitializationDisableThreshold(), ctx.getStringSet(ConfigKey.UNEXPECTED_INITIALIZATION_TIMES).size());
    }

    @Test
    public void cacheEngine() throws Exception {
        AndroidClientManager m = start(false);
        String dir = new File(app.getCacheDir(), "engine").getPath();
        // Before initialize, creating the cache engine fails with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> m.createCacheEngine(null, 42, false, false, null, dir, null, null));
        m.initialize(stats, null, null, null, false);
        DefaultCacheEngine engine = (DefaultCacheEngine) m.createCacheEngine(null, 42, false, false, null, dir, null, null);
        // A second call with other arguments returns the engine made first; the directory from the
        // first call exists.
        assertSame(engine, m.createCacheEngine(7, 43, false, true, null, "elsewhere", null, null));
        assertTrue(new File(dir).isDirectory());
        TaskScheduler.ScheduledTaskHandle task = (TaskScheduler.ScheduledTaskHandle) engine.getDatabase().taskHandle;
        CacheRegistry.CacheEntry entry = new CacheRegistry.CacheEntry();
        engine.getRegistry().entries.put("k", entry);
        engine.getRegistry().pending.put("p", new CacheRegistry.CacheEntry());
        m.shutdown();
        // Shutdown closes the engine, cancels its scheduled task, releases registered entries and
        // empties both registry maps, pending ones included.
        assertTrue(engine.closed && task.future.isCancelled() && entry.released);
        assertNull(engine.getDatabase().taskHandle);
        assertTrue(engine.getRegistry().entries.isEmpty() && engine.getRegistry().pending.isEmpty());
        long stamp = ctx.getLong(ConfigKey.LAST_SHUTDOWN_TIMESTAMP);
        // A second shutdown must leave the stored shutdown timestamp untouched.
        m.shutdown();
        assertEquals(stamp, ctx.getLong(ConfigKey.LAST_SHUTDOWN_TIMESTAMP));
    }

    @Test
    public void tethering() {
        AndroidClientManager m = start(true);
        // Right after start tethering is restricted even though the loaded config allows it;
        // posting ConfigLoadedEvent on the bus makes the manager apply the config and lift the
        // restriction.
        assertTrue(m.tetheringRestricted);
        assertTrue(MoboConfigInstance.get().getGlobal().isAllowTethering());
        bus.post(new ConfigLoadedEvent(MoboConfigInstance.get()));
        assertFalse(m.tetheringRestricted);
    }

    @Test
    public void dataCompressionProxy() {
        ctx.setBoolean(ConfigKey.ENABLED, true);
        ctx.setString(ConfigKey.DCP_SERVER_REGION, "US");
        DataCompressionProxyManager dcp = new DataCompressionProxyManager();
        // Forwarding target for the data-compression proxy, which shows up in the enableProxy
        // label.
        dcp.config = new DataCompressionProxyForwardingConfig("127.0.0.1", 8080);
        ProxyTracker tracker = new ProxyTracker();
        // The factory takes suppliers for its collaborators; the settings object is supplied
        // twice, and get() yields the connection handler.
        ProxyConnectionHandler h = (ProxyConnectionHandler) new ProxyHandlerFactory(() -> app, () -> bus, () -> null, () -> ctx, () -> null, () -> tracker,
            () -> ctx, () -> dcp, () -> dns, () -> null).get();
        h.connectionType = ConnectionType.WIFI;
        h.optimizationLevel = 1;
        // On Wi-Fi with level 1 and region US, the handler enables the proxy labelled with the
        // forwarding target, with mode equal to the level, and the tracker reports STARTED.
        h.setGlobalVars(true);
        assertEquals(List.of("DCP: 127.0.0.1:8080/1"), seen);
        assertEquals(NetworkRedirectState.STARTED, tracker.state);
        // AUTOSELECT with debug logging off, the proxy setting off, a refusing policy: nothing more
        ctx.setString(ConfigKey.DCP_SERVER_REGION, "AUTOSELECT");
        h.setGlobalVars(true);
        ctx.setString(ConfigKey.DCP_SERVER_REGION, "US");
        ctx.proxy = false;
        h.setGlobalVars(true);
        ctx.proxy = true;
        h.optimizationLevel = 0;
        h.setGlobalVars(true);
        // None of the three refusing calls enabled the proxy again, and after them the tracker
        // reads STOPPED.
        assertEquals(1, seen.size());
        assertEquals(NetworkRedirectState.STOPPED, tracker.state);

        // Shadows make the active network Wi-Fi with SSID home secured by PSK.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(new WifiInfo.Builder()
            .setSsid("home".getBytes(StandardCharsets.UTF_8)).setCurrentSecurityType(WifiInfo.SECURITY_TYPE_PSK).build());
        // With fine location granted, fetchNetworkInfo fills the one-element out arrays with the
        // SSID and true for secured.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String[] ssid = new String[1];
        boolean[] secured = new boolean[1];
        assertEquals(ConnectionType.WIFI, h.fetchNetworkInfo(ssid, secured));
        assertEquals("home", ssid[0]);
        assertTrue(secured[0]);
        // Once the permission is denied, the SSID slot is expected to read NON-SECURED instead of
        // the name.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        h.fetchNetworkInfo(ssid, secured);
        assertEquals("NON-SECURED", ssid[0]);
    }
}
