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
import app.agent.proxy.ProxyTracker;
import app.config.policy.CachedPreferences;
import app.config.policy.ConfigKey;
import app.config.policy.NetworkRedirectState;
import app.config.policy.SettingsContext;
import app.config.policy.SettingsDefaults;
import app.config.policy.SharedPreferencesStore;
import app.service.EventBus;

import com.mobophiles.agent.messaging.model.ConnectionType;
import com.mobophiles.common.config.DataCompressionProxyForwardingConfig;
import com.mobophiles.common.config.DataCompressionProxyManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The data-compression proxy handler built by its factory. */
@RunWith(RobolectricTestRunner.class)
public class ProxyConnectionHandlerTest {
    static class Settings extends SettingsContext implements AppSettings {
        boolean proxy = true;

        Settings(CachedPreferences prefs) {
            super(prefs);
        }

        public boolean isProxyEnabled() {
            return proxy;
        }
    }

    final List<String> enabled = new ArrayList<>();

    @Test
    public void setGlobalVarsEnablesTheProxyWhenThePolicyAccepts() {
        Application app = RuntimeEnvironment.getApplication();
        EventBus bus = new EventBus();
        Settings settings = new Settings(new CachedPreferences(new SharedPreferencesStore(app.getSharedPreferences("p", 0)), new SettingsDefaults(), bus));
        settings.setBoolean(ConfigKey.ENABLED, true);
        settings.setString(ConfigKey.DCP_SERVER_REGION, "US");
        DnsCache dns = new DnsCache() {
            public Map<String, String> getMappings() {
                return null;
            }

            public void showNotification(int id, String title, String body, boolean ongoing, boolean alert, String icon) {
            }

            public void cancelNotification(int id) {
            }

            public void show(int id) {
            }

            public void enableProxy(String label, int mode) {
                enabled.add(label + "/" + mode);
            }
        };
        DataCompressionProxyManager dcp = new DataCompressionProxyManager();
        dcp.config = new DataCompressionProxyForwardingConfig("127.0.0.1", 8080);
        ProxyTracker tracker = new ProxyTracker();
        ProxyConnectionHandler h = (ProxyConnectionHandler) new ProxyHandlerFactory(() -> app, () -> bus, () -> null, () -> settings, () -> null, () -> tracker,
            () -> settings, () -> dcp, () -> dns, () -> null).get();

        h.connectionType = ConnectionType.WIFI;
        h.optimizationLevel = 1;
        h.setGlobalVars(true);
        assertEquals(List.of("DCP: 127.0.0.1:8080/1"), enabled);
        assertEquals(NetworkRedirectState.STARTED, tracker.state);
        // AUTOSELECT (debug logging off), the proxy setting off, or a policy refusal: nothing enabled
        settings.setString(ConfigKey.DCP_SERVER_REGION, "AUTOSELECT");
        h.setGlobalVars(true);
        settings.setString(ConfigKey.DCP_SERVER_REGION, "US");
        settings.proxy = false;
        h.setGlobalVars(true);
        settings.proxy = true;
        h.optimizationLevel = 0;
        h.setGlobalVars(true);
        assertEquals(1, enabled.size());
        assertEquals(NetworkRedirectState.STOPPED, tracker.state);
    }

    @Test
    public void fetchNetworkInfoReadsTheActiveWifiNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiInfo info = new WifiInfo.Builder().setSsid("home".getBytes(StandardCharsets.UTF_8)).setCurrentSecurityType(WifiInfo.SECURITY_TYPE_PSK).build();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ProxyConnectionHandler h = new ProxyConnectionHandler(app, null, null, null, null, null, null, null, null, null);
        String[] ssid = new String[1];
        boolean[] secured = new boolean[1];
        assertEquals(ConnectionType.WIFI, h.fetchNetworkInfo(ssid, secured));
        assertEquals("home", ssid[0]);
        assertTrue(secured[0]);
        // without the location permission every Wi-Fi network is unnamed
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        h.fetchNetworkInfo(ssid, secured);
        assertEquals("NON-SECURED", ssid[0]);
    }
}
