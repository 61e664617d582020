package agent.connectivity.v4;

import static org.junit.Assert.*;

import android.app.Application;

import app.agent.platform.vpn.ConnectionMode;
import app.cache.DefaultCacheEngine;
import app.cache.config.CacheConfig;
import app.cache.config.CacheRegistry;
import app.cache.config.ConnectionInfo;
import app.cache.state.ConnectivityState;
import app.config.policy.CachedPreferences;
import app.config.policy.ConfigKey;
import app.config.policy.ConfigLoadedEvent;
import app.config.policy.Context2;
import app.config.policy.SettingsContext;
import app.config.policy.SettingsDefaults;
import app.config.policy.SharedPreferencesStore;
import app.config.policy.TaskScheduler;
import app.core.db.ObjectDatabase;
import app.core.db.factory.Bootstrap;
import app.core.db.factory.ComponentFactory;
import app.proxy.ProxyService;
import app.proxy.startup.ProxyStartConfig;
import app.service.BaseCacheUsage;
import app.service.EventBus;
import app.service.events.EventLogger;
import app.service.tracking.ConnectionState;

import com.mobophiles.cacheengine.CacheUtilities;
import com.mobophiles.common.config.MoboConfigInstance;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The client's lifecycle: initialize, restart counting, the cache engine and shutdown. */
@RunWith(RobolectricTestRunner.class)
public class ClientManagerTest {
    Application app;
    Context2 ctx;
    EventBus bus;
    final List<String> reports = new ArrayList<>();
    int shutdowns;
    final List<AndroidClientManager> managers = new ArrayList<>();
    final StatHandler stats = new StatHandler() {
        public void init(ProxyStartConfig start) {
        }

        public void stop(long timeoutMs) {
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        bus = new EventBus();
        ctx = new SettingsContext(new CachedPreferences(new SharedPreferencesStore(app.getSharedPreferences("t", 0)), new SettingsDefaults(), bus));
        ctx.setBoolean(ConfigKey.POST_USAGE_STATS, true);
        CacheUtilities.g_yamlPath = Files.createTempDirectory("cfg").toString();
    }

    @After
    public void tearDown() {
        for (AndroidClientManager m : managers) {
            m.shutdown();
            m.proxyService.stop();
        }
    }

    AndroidClientManager manager() {
        DnsCache dns = new DnsCache() {
            public Map<String, String> getMappings() {
                return null;
            }

            public void showNotification(int id, String title, String body, boolean ongoing, boolean alert, String icon) {
                reports.add(id + ":" + body);
            }

            public void cancelNotification(int id) {
            }

            public void show(int id) {
            }

            public void enableProxy(String label, int mode) {
            }
        };
        ProxyController proxy = (ProxyController) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ProxyController.class}, (p, m, a) -> null);
        AndroidClientManager m = new AndroidClientManager(app, new CacheConfig(), new ConnectionState(), () -> ConnectionMode.PROXY, ctx, null, new LifecycleRegistry(),
            new ObjectDatabase(), null, new ComponentFactory(), null, new ProxyService(), new ConnectionInfo(), new Random(), bus, null, () -> shutdowns++, null, null, null,
            null, null, null, null, new Bootstrap(), dns, new ConnectivityState(), new BaseCacheUsage(), null, null, null, null, proxy, null, new EventLogger(), TaskScheduler.INSTANCE,
            null, null);
        managers.add(m);
        return m;
    }

    void start(AndroidClientManager m) {
        m.initialize(stats, null, null, null, false);
    }

    @Test
    public void initializeCopiesConfigStartsProxyAndMarksTheRun() {
        ctx.setString(ConfigKey.UNEXPECTED_SHUTDOWN_REASON, "killed");
        AndroidClientManager m = manager();
        start(m);
        assertTrue(new File(CacheUtilities.g_yamlPath).isFile());
        assertNotNull(MoboConfigInstance.get().getGlobal());
        assertTrue(m.proxyService.getPort() > 0);
        assertEquals(-1L, ctx.getLong(ConfigKey.LAST_SHUTDOWN_TIMESTAMP));
        assertEquals(List.of("12:killed"), reports);
        assertEquals("", ctx.getString(ConfigKey.UNEXPECTED_SHUTDOWN_REASON));
        assertNotNull(m.database.getAccountManager());
        assertSame(m.managerService, m.getManager());
        assertEquals(new SettingsDefaults().getValue(ConfigKey.OPTIMIZATION_LEVEL).asString(), ctx.getString(ConfigKey.OPTIMIZATION_LEVEL));
        m.shutdown();
        // a stored level is kept
        ctx.setString(ConfigKey.OPTIMIZATION_LEVEL, "3");
        start(manager());
        assertEquals("3", ctx.getString(ConfigKey.OPTIMIZATION_LEVEL));
    }

    @Test
    public void clientDisabledByConsoleFails() {
        ctx.setBoolean(ConfigKey.MMC_CLIENT_DISABLED, true);
        AndroidClientManager m = manager();
        assertThrows(ClientInitException.class, () -> start(m));
        assertNull(m.getManager());
        assertFalse(ctx.getBoolean(ConfigKey.ENABLED));
    }

    @Test
    public void unexpectedRestartsAreCountedAndDisableTheClient() {
        // a run that never shut down counts one restart; a clean shutdown counts none
        ctx.setLong(ConfigKey.LAST_SHUTDOWN_TIMESTAMP, -1L);
        AndroidClientManager m = manager();
        start(m);
        assertEquals(1, ctx.getStringSet(ConfigKey.UNEXPECTED_INITIALIZATION_TIMES).size());
        m.shutdown();
        assertTrue(ctx.getLong(ConfigKey.LAST_SHUTDOWN_TIMESTAMP) > 0);
        start(manager());
        assertEquals(1, ctx.getStringSet(ConfigKey.UNEXPECTED_INITIALIZATION_TIMES).size());
        // the threshold reached within the period disables the client
        int threshold = MoboConfigInstance.get().getGlobal().getUnexpectedInitializationDisableThreshold();
        Set<String> times = new HashSet<>();
        long now = System.currentTimeMillis();
        for (int i = 1; i < threshold; i++) {
            times.add(String.valueOf(now - i * 1000L));
        }
        times.add(String.valueOf(now - MoboConfigInstance.get().getGlobal().getUnexpectedInitializationDisablePeriodMillis() - 1));
        ctx.setStringSet(ConfigKey.UNEXPECTED_INITIALIZATION_TIMES, times);
        ctx.setLong(ConfigKey.LAST_SHUTDOWN_TIMESTAMP, -1L);
        AndroidClientManager last = manager();
        assertThrows(ClientInitException.class, () -> start(last));
        assertTrue(ctx.getBoolean(ConfigKey.DISABLED_EXCESSIVE_RESTARTS));
        assertEquals(1, shutdowns);
        assertEquals(threshold, ctx.getStringSet(ConfigKey.UNEXPECTED_INITIALIZATION_TIMES).size());
    }

    @Test
    public void cacheEngineIsBuiltOnceAndTornDownAtShutdown() throws Exception {
        AndroidClientManager m = manager();
        String dir = new File(app.getCacheDir(), "engine").getPath();
        assertThrows(FileNotFoundException.class, () -> m.createCacheEngine(null, 42, false, false, null, dir, null, null));
        start(m);
        DefaultCacheEngine engine = (DefaultCacheEngine) m.createCacheEngine(null, 42, false, false, null, dir, null, null);
        assertSame(engine, m.createCacheEngine(7, 43, false, true, null, "elsewhere", null, null));
        assertTrue(new File(dir).isDirectory());
        TaskScheduler.ScheduledTaskHandle task = (TaskScheduler.ScheduledTaskHandle) engine.getDatabase().taskHandle;
        CacheRegistry.CacheEntry entry = new CacheRegistry.CacheEntry();
        engine.getRegistry().entries.put("k", entry);
        engine.getRegistry().pending.put("p", new CacheRegistry.CacheEntry());
        m.shutdown();
        assertTrue(engine.closed);
        assertTrue(task.future.isCancelled());
        assertNull(engine.getDatabase().taskHandle);
        assertTrue(entry.released);
        assertTrue(engine.getRegistry().entries.isEmpty() && engine.getRegistry().pending.isEmpty());
        long stamp = ctx.getLong(ConfigKey.LAST_SHUTDOWN_TIMESTAMP);
        m.shutdown();
        assertEquals(stamp, ctx.getLong(ConfigKey.LAST_SHUTDOWN_TIMESTAMP));
        assertNull(m.getManager());
    }

    @Test
    public void configAllowingTetheringLiftsTheRestriction() {
        AndroidClientManager m = manager();
        start(m);
        assertTrue(m.tetheringRestricted);
        assertTrue(MoboConfigInstance.get().getGlobal().isAllowTethering());
        bus.post(new ConfigLoadedEvent(MoboConfigInstance.get()));
        assertFalse(m.tetheringRestricted);
    }
}
