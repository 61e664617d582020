/*
 * Tests the Android pause controller, which settles network redirection as STARTED or STOPPED.
 * setUp writes a temporary YAML config with a one-day free period and Wi-Fi and cellular allowed.
 * It marks the app as just installed, builds settings over shared preferences and an event bus,
 * and wires the controller to a protection status, notifier, MITM controller and a metrics list.
 * Tests feed it connectivity broadcasts from network(), preference change events, SIM operator
 * changes and mDNS answers, then read the outcome from the controller, settings and status.
 * config() can be called mid-test to swap the YAML the next evaluation reads.
 */
package agent.connectivity.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import agent.common.RoamingState;
import agent.common.TrialManager;
import agent.device.SimInfo;
import agent.device.WifiInfoProvider;
import agent.network.mitm.MitmController;
import agent.proxy.TimeStats;
import agent.vpn.portal.detection.PortalDetector;
import app.agent.network.state.AbstractConnectionBase;
import app.agent.platform.vpn.ConnectionMode;
import app.config.policy.CachedPreferences;
import app.config.policy.ConfigKey;
import app.config.policy.AgentSettings;
import app.config.policy.NetworkRedirectState;
import app.config.policy.PreferenceChangedEvent;
import app.config.policy.SettingsContext;
import app.config.policy.SettingsDefaults;
import app.config.policy.SharedPreferencesStore;
import app.config.policy.SystemEventType;
import app.network.ProtectionStatus;
import app.proxy.ProxySettings;
import app.service.EventBus;
import app.service.events.EventLogger;
import app.shared.protection.monitor.network.NetworkMonitor;
import app.shared.session.Session;

import com.mobophiles.agent.messaging.model.ConnectionType;
import com.mobophiles.cacheengine.CacheUtilities;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.ServiceInfoImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PauseControllerTest {
    /**
     * One day in milliseconds, used both as the free period and to push the install time past it.
     */
    static final long DAY = 86400000L;
    final Application app = RuntimeEnvironment.getApplication();
    final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    final EventBus bus = new EventBus();
    /**
     * Receives the code from each metrics callback; a start records 9 and a stop records 8.
     */
    final List<Integer> metrics = new ArrayList<>();
    final MitmController mitm = new MitmController();
    /**
     * The connection the controller is handed always reports active; network() sets its
     * connectionType to match each simulated network.
     */
    final AbstractConnectionBase current = new AbstractConnectionBase() {
        @Override
        public boolean isActive() {
            return true;
        }
    };
    AgentSettings settings;
    ProtectionStatus status;
    AndroidPauseController vpc;

    /**
     * extra is appended after the fixed keys, two-space indented under global, and can repeat one
     * of them (e.g. wifiAllowed) with a new value that the tests expect to take effect.
     */
    void config(String extra) throws Exception {
        File f = File.createTempFile("mobo", ".yml");
        f.deleteOnExit();
        Files.writeString(f.toPath(), "global:\n  freePeriod: " + DAY + "\n  wifiAllowed: true\n  cellularAllowed: true\n"
                + "  authProvider: {}\n" + extra);
        CacheUtilities.g_yamlPath = f.getPath();
    }

    @Before
    public void setUp() throws Exception {
        config("");
        // An install time of now keeps the one-day free period running; expiredTrialAlwaysPauses
        // later moves it two days back.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis();
        settings = new SettingsContext(new CachedPreferences(
                new SharedPreferencesStore(app.getSharedPreferences("t", 0)), new SettingsDefaults(), bus));
        settings.putBoolean(ConfigKey.ENABLED, true);
        status = new ProtectionStatus(new Session(settings), l -> { }, new NetworkMonitor(null), null, new EventLogger(),
                settings, ConnectionType.NONE);
        // One NotificationCenter serves both the SIM notifier and the controller; the SIM notifier
        // broadcasts with actions sim.A and sim.B.
        Notifier texts = new NotificationCenter(app, settings, () -> ConnectionMode.PROXY);
        vpc = new AndroidPauseController(log -> false, settings, new WifiInfoProvider(wm),
                new agent.network.monitor.NetworkMonitor(app), () -> current, new RoamingState(),
                () -> ConnectionMode.PROXY, new PortalDetector(), new SimInfo(tm),
                new SimNotifier(app, settings, () -> new String[] {"sim.A", "sim.B"}, texts), new TimeStats(), bus,
                (a, b) -> { }, mitm, new ProxySettings(), new agent.connectivity.Session(),
                new ManualModeController(), new TrialManager(app), texts, () -> true, (t, code) -> metrics.add(code),
                status, status);
    }

    /**
     * A negative type means no active network. The BSSID's last digit is the SSID length, e.g.
     * "home" gives 02:00:00:00:00:04 and no SSID gives 02:00:00:00:00:00. The supplicant is
     * COMPLETED only when an SSID is given. The returned CONNECTIVITY_ACTION intent carries the
     * info under "networkInfo".
     */
    Intent network(int type, String ssid) {
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        // Wi-Fi network info is registered only for the Wi-Fi type, so a mobile or absent network
        // shows no Wi-Fi connection.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, type == ConnectivityManager.TYPE_WIFI ? info : null);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        if (ssid != null) shadowOf(wifi).setSSID(ssid);
        shadowOf(wifi).setBSSID("02:00:00:00:00:0" + (ssid == null ? 0 : ssid.length()));
        shadowOf(wifi).setSupplicantState(ssid == null ? SupplicantState.DISCONNECTED : SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(wifi);
        // Any type other than Wi-Fi, including -1, marks the connection MOBILE.
        current.connectionType = type == ConnectivityManager.TYPE_WIFI ? ConnectionType.WIFI : ConnectionType.MOBILE;
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", info);
    }

    @Test
    public void networkChangeResumesOrPauses() throws Exception {
        settings.putBoolean(ConfigKey.SECURITY_DIALOG_SHOWN, true);
        // Joining Wi-Fi stores the SSID and resets SECURITY_DIALOG_SHOWN, and with everything
        // allowed the state becomes STARTED.
        vpc.onResult(network(ConnectivityManager.TYPE_WIFI, "home"));
        assertEquals("home", settings.getString(ConfigKey.SSID));
        assertFalse(settings.getBoolean(ConfigKey.SECURITY_DIALOG_SHOWN));
        assertEquals(NetworkRedirectState.STARTED, vpc.getNetworkState());

        vpc.onResult(network(-1, null));
        assertEquals(NetworkRedirectState.STOPPED, vpc.getNetworkState());

        // With wifiAllowed false in the config, the same Wi-Fi stays STOPPED.
        config("  wifiAllowed: false\n");
        vpc.onResult(network(ConnectivityManager.TYPE_WIFI, "home"));
        assertEquals(NetworkRedirectState.STOPPED, vpc.getNetworkState());
        mitm.session.ssid = "home"; // as a MITM check allows this Wi-Fi
        mitm.session.mitmAllowed = true;
        // Cellular disallowed stops a mobile network too, even with the MITM session allowing
        // Wi-Fi "home".
        config("  cellularAllowed: false\n");
        vpc.onResult(network(ConnectivityManager.TYPE_MOBILE, null));
        assertEquals(NetworkRedirectState.STOPPED, vpc.getNetworkState());
        // This config drops the earlier overrides, so both network kinds are allowed again and
        // mobile becomes STARTED.
        config("  secondsBeforeNewWifiSession: 10\n");
        vpc.onResult(network(ConnectivityManager.TYPE_MOBILE, null));
        assertEquals(NetworkRedirectState.STARTED, vpc.getNetworkState());

        // A stored PAUSE_APP stops redirection even on allowed Wi-Fi.
        settings.putString(ConfigKey.PAUSE_APP, "com.example.game");
        vpc.onResult(network(ConnectivityManager.TYPE_WIFI, "home"));
        assertEquals(NetworkRedirectState.STOPPED, vpc.getNetworkState());
        assertTrue(mitm.session.mitmAllowed); // back on it within the threshold's seconds
    }

    @Test
    public void settingsChangeReevaluates() {
        vpc.onResult(network(ConnectivityManager.TYPE_WIFI, "home"));
        // Revoking the VPN and posting a preference change stops redirection; any key, here
        // "enabled", re-evaluates once the flag is cleared.
        settings.putBoolean(ConfigKey.VPN_REVOKED, true);
        vpc.onPreferenceChanged(new PreferenceChangedEvent(null, "vpn_revoked", null));
        assertEquals(NetworkRedirectState.STOPPED, vpc.getNetworkState());
        settings.putBoolean(ConfigKey.VPN_REVOKED, false);
        vpc.onPreferenceChanged(new PreferenceChangedEvent(null, "enabled", null));
        assertEquals(NetworkRedirectState.STARTED, vpc.getNetworkState());

        // The local-services query of a connection clears the protected network id first.
        status.protectedNetworkId = "lab";
        // Matching a settings-change event alone leaves the protected network id in place; only
        // the preference change keyed "protcted_network_id" clears it.
        vpc.matches(SystemEventType.SETTINGS_CHANGE);
        assertEquals("lab", status.protectedNetworkId);
        vpc.onPreferenceChanged(new PreferenceChangedEvent(null, "protcted_network_id", null));
        assertNull(status.protectedNetworkId);
    }

    @Test
    public void simRestrictionPausesAndNotifiesOnce() throws Exception {
        // Only MCC/MNC 00101 is allowed, so the SIM operator 99999 fails the check.
        config("  simRestrictionConfig:\n    allowedMccMnc: [\"00101\"]\n"
                + "    userNotificationTitle: Blocked\n    userNotificationBody: Wrong SIM\n");
        shadowOf(tm).setSimOperator("99999");
        shadowOf(tm).setNetworkOperator("99998");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A SIM outside the list makes checkSimRestriction return true and posts notification 13
        // with the configured title and body.
        assertTrue(vpc.checkSimRestriction());
        Notification shown = shadowOf(nm).getNotification(13);
        assertEquals("Blocked", shadowOf(shown).getContentTitle());
        assertEquals("Wrong SIM", shadowOf(shown).getContentText());
        // Once dismissed, a second failing check posts no new notification. By then two broadcasts
        // have gone out, the second with action sim.B, the SIM operator as network_operator, the
        // network operator as carrier_name, and reason 1.
        nm.cancelAll();
        assertTrue(vpc.checkSimRestriction());
        assertEquals(0, shadowOf(nm).size());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals("sim.B", sent.get(1).getAction());
        assertEquals("99999", sent.get(1).getStringExtra("network_operator"));
        assertEquals("99998", sent.get(1).getStringExtra("carrier_name"));
        assertEquals(1, sent.get(1).getIntExtra("notification_reason", 0));

        // An allowed SIM clears the restriction, so the next failing SIM notifies once more.
        shadowOf(tm).setSimOperator("00101");
        assertFalse(vpc.checkSimRestriction());
        shadowOf(tm).setSimOperator("99999");
        assertTrue(vpc.checkSimRestriction());
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void redirectStateReachesListener() {
        List<NetworkRedirectState> heard = new ArrayList<>();
        // One listener records each state, the other forwards it to the protection status.
        bus.subscribe(new NetworkTrafficListener(heard::add));
        bus.subscribe(new NetworkTrafficListener(status));
        vpc.resolveState(NetworkRedirectState.STARTED);
        assertEquals(NetworkRedirectState.STARTED, status.redirectingState);
        // The repeated STARTED is not posted again: heard gets STARTED then STOPPED, and metrics 9
        // then 8, one per change.
        vpc.resolveState(NetworkRedirectState.STARTED);
        vpc.resolveState(NetworkRedirectState.STOPPED);
        assertEquals(List.of(NetworkRedirectState.STARTED, NetworkRedirectState.STOPPED), heard);
        assertEquals(NetworkRedirectState.STOPPED, status.redirectingState);
        assertEquals(List.of(9, 8), metrics);
        // The poll callback answers with the controller's current state.
        assertEquals(NetworkRedirectState.STOPPED, vpc.getPollCallback().func(null));
    }

    @Test
    public void expiredTrialAlwaysPauses() {
        vpc.onResult(network(ConnectivityManager.TYPE_WIFI, "home"));
        assertEquals(NetworkRedirectState.STARTED, vpc.getNetworkState());
        // Two days back is past the one-day free period, so the trial is expired and even allowed
        // Wi-Fi stops.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - 2 * DAY;
        vpc.onResult(network(ConnectivityManager.TYPE_WIFI, "home"));
        assertEquals(NetworkRedirectState.STOPPED, vpc.getNetworkState());
        // isApplicable holds even for an UNKNOWN event type.
        assertTrue(vpc.isApplicable(SystemEventType.UNKNOWN));
    }

    /**
     * Polls up to 300 times at 100 ms (about 30 seconds), then asserts so a timeout fails the
     * test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void protectedNetworkLookupOverMdns() throws Exception {
        // The service name is filled in per test. The lab provider reads its id from TXT key
        // onnet, and the lo interface keeps discovery on loopback, where the responder runs.
        String provider = "  mdnsInterface: lo\n  authProvider:\n    lab:\n      onNetBlockingServiceNames: [%s]\n"
                + "      onNetBlockingServiceType: _onnet._tcp.\n      onNetBlockingServiceDomain: local.\n"
                + "      onNetBlockingTXTKey: onnet\n";
        config(String.format(provider, "lab"));
        JmDNS responder = JmDNS.create(InetAddress.getByName("127.0.0.1"), "responder");
        try {
            // Both services use _onnet._tcp.local.: "lab" carries onnet=lab-1, "other" lacks the
            // onnet key. Each must be announced before the lookup starts.
            for (ServiceInfo service : List.of(ServiceInfo.create("_onnet._tcp.local.", "lab", 9, 0, 0,
                    Map.of("onnet", "lab-1")), ServiceInfo.create("_onnet._tcp.local.", "other", 9, 0, 0,
                    Map.of("other", "x")))) {
                responder.registerService(service);
                assertTrue(((ServiceInfoImpl) service).waitForAnnounced(20000));
            }
            // The stored id lab-1 equals the lab service's TXT value; Safe DNS on and a Wi-Fi
            // connection type are also set before joining.
            settings.putString(ConfigKey.PROTECTED_NETWORK_ID, "lab-1");
            settings.putBoolean(ConfigKey.USE_SAFE_DNS, true);
            status.setConnectionType(ConnectionType.WIFI);
            // Joining Wi-Fi "lab" starts an asynchronous mDNS lookup; the wait ends once the
            // status holds lab-1 as its protected network id.
            vpc.onResult(network(ConnectivityManager.TYPE_WIFI, "lab"));
            await(() -> "lab-1".equals(status.protectedNetworkId));
            assertTrue(status.isProtected());
            // Copy of the first lookup's registries, kept to check later that they were closed.
            List<JmDNS> first = new ArrayList<>(((MdnsRegistry) vpc.serviceHost).registries);

            // An answer without the key clears the id and rescans: three queries in all.
            config(String.format(provider, "other"));
            // The scanner runs on the controller's last connection info; its count must reach 3
            // and stay there for another second.
            ServiceScanner scanner = new ServiceScanner(vpc, vpc.lastConnectionInfo);
            scanner.run();
            await(() -> scanner.scanCount == 3);
            Thread.sleep(1000);
            assertEquals(3, scanner.scanCount);
            assertNull(status.protectedNetworkId);
            assertTrue(first.stream().allMatch(r -> ((JmDNSImpl) r).isCanceled())); // each scan closes the registries before it
        } finally {
            // Closing in finally stops the responder even when an assertion fails.
            responder.close();
        }
    }
}
