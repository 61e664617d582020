/*
 * Tests the settings layer over the bundled config. Before each test the asset config is copied
 * into a temporary folder, which points the global config path at the copy. Its text is kept, and
 * a CachedPreferences is built on shared preferences, defaults and the bus. load() writes edited
 * copies of that text, so a test can change config values and see which settings are read back,
 * gated off or announced. The class subscribes itself to the bus and records
 * PreferenceChangedEvent keys and ConfigLoadedEvent objects in events.
 */
package app.config.policy;

import static app.config.policy.ConfigKey.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.eventbus.Subscribe;
import com.mobophiles.cacheengine.CacheUtilities;
import com.mobophiles.common.config.GlobalConfig;
import com.mobophiles.common.config.MoboConfigInstance;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.service.EventBus;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final EventBus bus = new EventBus();
    final List<Object> events = new ArrayList<>();
    String yml;
    SharedPreferences shared;
    CachedPreferences prefs;

    @Before
    public void copyConfigOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The copy leaves g_yamlPath pointing at the moved file, which the next line reads back as
        // text.
        CacheUtilities.moveAssetToDirectory(app.getResources(), "mobo_config.yml", tmp.getRoot().getPath(), true);
        yml = new String(Files.readAllBytes(new File(CacheUtilities.g_yamlPath).toPath()), Charsets.UTF_8);
        shared = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs = new CachedPreferences(new SharedPreferencesStore(shared), new SettingsDefaults(), bus);
    }

    /** Points the config at a new file holding the asset's text with the given replacements. */
    void load(String... fromTo) throws Exception {
        String text = yml;
        // Arguments are taken in pairs, and String.replace changes every occurrence, e.g.
        // ("doubleTap: false", "doubleTap: true"). An odd count throws on the missing partner, and
        // load() with none restores the copied text.
        for (int i = 0; i < fromTo.length; i += 2) {
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        // Each call writes a new temporary file, so switching config never edits a file read
        // earlier.
        File file = tmp.newFile();
        Files.write(file.toPath(), text.getBytes(Charsets.UTF_8));
        CacheUtilities.g_yamlPath = file.getPath();
    }

    @Test
    public void loadsTheCopiedConfig() {
        assertTrue(CacheUtilities.g_yamlPath.endsWith("mobo_config.yml"));
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        assertEquals("127.0.0.1", global.getManagementConsoleAddress());
        assertEquals(1400, global.getVpn().getMtu());
        SettingsDefaults defaults = new SettingsDefaults();
        // Defaults follow the config, e.g. VPN_MTU "1400" matching the VPN MTU, and RESERVED_19
        // has none, so getValue returns null.
        assertEquals("1", defaults.getValue(OPTIMIZATION_LEVEL).asString());
        assertEquals(10, defaults.getValue(CACHE_PERCENT).asInt());
        assertEquals("1400", defaults.getValue(VPN_MTU).asString());
        assertTrue(defaults.getValue(BLACKLIST_ENABLED).asBoolean());
        assertNull(defaults.getValue(RESERVED_19));
    }

    @Test
    public void readsStoredValueElseDefaultElseCallersAndAppliesGates() throws Exception {
        AgentSettings settings = new SettingsContext(prefs);
        // With nothing stored, the default "1" is returned; a key outside the settings gets the
        // caller's fallback.
        assertEquals("1", settings.getString(OPTIMIZATION_LEVEL));
        assertEquals("given", prefs.getString("not_a_setting", "given"));
        settings.putString(OPTIMIZATION_LEVEL, "2");
        // The value is stored in shared preferences under the key "optimization_level".
        assertEquals("2", shared.getString("optimization_level", null));
        assertEquals("2", settings.getString(OPTIMIZATION_LEVEL));

        // Each of these reads true once stored, until a config hide flag or a false feature
        // override forces it off.
        ConfigKey[] gated = {WIFI_PRIVACY, WIFI_LOADBAL_ENABLED, DOUBLE_TAP, BLACKLIST_ENABLED};
        for (ConfigKey key : gated) {
            settings.putBoolean(key, true);
            assertTrue(settings.getBoolean(key));
        }
        settings.putString(DATA_SAVINGS_LEVEL_UI, "2");
        // Setting the four hide flags true forces the gated booleans false and both levels to "0",
        // whatever is stored.
        load("hideSecureWifi: false", "hideSecureWifi: true", "hideWifiBoost: false", "hideWifiBoost: true",
                "hideSafeWeb: false", "hideSafeWeb: true", "hideDataSaver: false", "hideDataSaver: true");
        assertGated(settings, gated);

        // With the original config back, DOUBLE_TAP reads true again, so gating left the stored
        // values alone; the four false feature overrides gate them once more.
        load();
        assertTrue(settings.getBoolean(DOUBLE_TAP));
        for (ConfigKey key : new ConfigKey[] {FEATURE_OVERRIDE_SECURE, FEATURE_OVERRIDE_BOND,
                FEATURE_OVERRIDE_BLOCK, FEATURE_OVERRIDE_OPTIMIZE}) {
            settings.putBoolean(key, false);
        }
        assertGated(settings, gated);
    }

    void assertGated(AgentSettings settings, ConfigKey[] gated) {
        for (ConfigKey key : gated) {
            assertFalse(key.name(), settings.getBoolean(key));
        }
        assertEquals("0", settings.getString(OPTIMIZATION_LEVEL));
        assertEquals("0", settings.getString(DATA_SAVINGS_LEVEL_UI));
    }

    @Subscribe
    public void onChanged(PreferenceChangedEvent event) {
        events.add(event.key);
    }

    @Subscribe
    public void onLoaded(ConfigLoadedEvent event) {
        events.add(event);
    }

    @Test
    public void reloadPostsChangedUnstoredDefaultsThenTheConfig() throws Exception {
        bus.subscribe(this);
        // DOUBLE_TAP is stored, so its changed default posts no event on reload; wifi_privacy is
        // unstored, so its changed default is posted. The unchanged "enabled" posts nothing, and
        // the last event is the ConfigLoadedEvent.
        prefs.putBoolean(DOUBLE_TAP.prefKey, false);
        load("wifiPrivacy: true", "wifiPrivacy: false", "doubleTap: false", "doubleTap: true");
        prefs.reload(true);
        assertTrue(events.contains("wifi_privacy"));
        assertFalse(events.contains("double_tap"));
        assertFalse(events.contains("enabled"));
        Object last = events.get(events.size() - 1);
        assertSame(MoboConfigInstance.get(), ((ConfigLoadedEvent) last).config);
        // The unstored wifi_privacy now reads the new default false rather than the caller's
        // fallback true.
        assertFalse(prefs.getBoolean("wifi_privacy", true));
    }

    @Test
    public void optimizationLevelOtherThanDefaultIsRejectedOnlyWhenNotCapable() {
        OptimizationValidator validator = new OptimizationValidator(new SettingsDefaults());
        // Levels other than the default "1" are rejected only after capability is turned off, and
        // other keys such as DEBUG_MODE are never checked.
        assertTrue(validator.validateValue(OPTIMIZATION_LEVEL, "2"));
        validator.setOptimizationCapable(false);
        assertFalse(validator.validateValue(OPTIMIZATION_LEVEL, "2"));
        assertTrue(validator.validateValue(OPTIMIZATION_LEVEL, "1"));
        assertTrue(validator.validateValue(DEBUG_MODE, "2"));
    }
}
