/*
 * Tests that the listener registry stores its package names as a set in settings, and that the
 * connection error handler asks for DISABLE_IPV6 only when a network-unreachable connect to an
 * IPv6 address fails in VPN mode.
 */
package agent.connectivity.v4;

import static org.junit.Assert.assertEquals;

import app.agent.platform.vpn.ConnectionMode;
import app.config.policy.CachedPreferences;
import app.config.policy.ConfigKey;
import app.config.policy.AgentSettings;
import app.config.policy.SettingsContext;
import app.config.policy.SettingsDefaults;
import app.config.policy.SharedPreferencesStore;
import app.service.EventBus;

import com.mobophiles.cacheengine.CacheUtilities;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceListenersTest {
    @Test
    public void registerAndUnregisterUpdateListeners() {
        // Settings defaults are read from the bundled asset config through this global path.
        CacheUtilities.g_yamlPath = "src/main/assets/mobo_config.yml";
        AgentSettings settings = new SettingsContext(new CachedPreferences(new SharedPreferencesStore(
                RuntimeEnvironment.getApplication().getSharedPreferences("l", 0)), new SettingsDefaults(), new EventBus()));
        ListenerRegistry registry = new ListenerRegistry(settings);
        registry.register("com.a");
        registry.register("com.b");
        // A second register of the same name and a second unregister each leave the set unchanged;
        // the registry reads back the same stored set.
        registry.register("com.a");
        assertEquals(Set.of("com.a", "com.b"), settings.getStringSet(ConfigKey.EVENT_NOTIFICATION_LISTENERS));
        registry.unregister("com.a");
        registry.unregister("com.a");
        assertEquals(Set.of("com.b"), registry.getListeners());
    }

    @Test
    public void unreachableIpv6InVpnModeDisablesIpv6() throws Exception {
        List<ServiceCallback.Action> actions = new ArrayList<>();
        ConnectionMode[] mode = {ConnectionMode.VPN};
        ConnectionErrorHandler handler = new ConnectionErrorHandler(actions::add, () -> mode[0]);
        ConnectException unreachable = new ConnectException("connect failed: ENETUNREACH (Network is unreachable)");
        InetSocketAddress v6 = new InetSocketAddress(InetAddress.getByName("::1"), 443);
        // The ENETUNREACH message on an IPv6 address in VPN mode is the one case that yields the
        // action.
        handler.onConnectError(v6, unreachable);
        assertEquals(List.of(ServiceCallback.Action.DISABLE_IPV6), actions);
        // An IPv4 address, a ConnectException without that message, and PROXY mode each add
        // nothing, so one action remains.
        handler.onConnectError(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), unreachable);
        handler.onConnectError(v6, new ConnectException());
        mode[0] = ConnectionMode.PROXY;
        handler.onConnectError(v6, unreachable);
        assertEquals(1, actions.size());
    }
}
