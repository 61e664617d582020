/*
 * Robolectric tests that push state changes into ProtectionStatus and
 * ProtectionNotificationManager, then check the protected flag, the logged event codes, the
 * listener calls, the status shown to the user, its text and the posted notifications. setUp
 * builds a new object graph for every test. That graph is a config file pointed at the local auth
 * stub, preference-backed settings, a notification center, the VPN controller, a session,
 * ProtectionStatus and the notification manager built on top of them. ProtectionStatus's event
 * logger appends every code to events. activate() is the shared step most tests need before
 * protection can be reached.
 */
package app.vpn.status;

import static app.common.protection.ProtectionStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.melvinor.akamai.protocol.wirerepresentation.json.response.JsonParserDispatcher;
import com.mobophiles.agent.messaging.model.ConnectionType;
import com.mobophiles.cacheengine.CacheUtilities;

import agent.connectivity.v4.NotificationCenter;
import app.agent.platform.vpn.ConnectionMode;
import app.agent.vpn.settings.ProtectionSettings;
import app.config.json.JsonMapper;
import app.config.policy.*;
import app.network.ProtectionStatus;
import app.service.EventBus;
import app.service.events.EventLogger;
import app.shared.protection.monitor.network.NetworkMonitor;
import app.shared.session.Session;
import app.shared.status.StatusListener;
import app.stubs.AuthServiceStub;
import app.vpn.etp.EtpVpnController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ProtectionStatusTest {
    /**
     * The stub is shared by all tests in the class. Port 0 lets the system pick a free port, and
     * the stub is closed after the last test.
     */
    static AuthServiceStub stub;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds codes in the order logEvent received them. Tests compare the whole list, so both order
     * and repeats matter.
     */
    final List<Integer> events = new ArrayList<>();
    AgentSettings settings;
    EtpVpnController vpn;
    Session session;
    NotificationCenter center;
    ProtectionStatus ps;
    ProtectionNotificationManager pnm;
    ShadowNotificationManager notes;

    @BeforeClass public static void start() throws Exception { stub = new AuthServiceStub(0); }
    @AfterClass public static void stop() { stub.close(); }

    @Before public void setUp() throws Exception {
        // Gives FileStore a per-test directory, which TemporaryFolder deletes after each test.
        FileStore.directory = tmp.getRoot();
        File yml = tmp.newFile("mobo_config.yml");
        // Copies the bundled config and replaces the fixed local address with the stub's real URL,
        // because the stub's port is only known at run time.
        Files.writeString(yml.toPath(), Files.readString(Path.of("src/main/assets/mobo_config.yml")).replace("http://127.0.0.1:8089", stub.url()));
        // Points the YAML path at the edited copy instead of the asset.
        CacheUtilities.g_yamlPath = yml.getPath();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesStore prefs = new SharedPreferencesStore(app.getSharedPreferences("t", 0));
        settings = new SettingsContext(new CachedPreferences(prefs, new SettingsDefaults(), new EventBus()));
        // The supplier always reports VPN mode, so the center never sees another connection mode.
        center = new NotificationCenter(app, settings, () -> ConnectionMode.VPN);
        vpn = new EtpVpnController(settings, null, new JsonParserDispatcher(new JsonMapper()), TaskScheduler.INSTANCE, prefs, center);
        session = new Session(settings);
        // The change callback ignores its argument. The anonymous logger drops the time and keeps
        // only the code.
        ps = new ProtectionStatus(session, l -> { }, new NetworkMonitor(vpn), vpn, new EventLogger() {
            @Override public void logEvent(long time, int code) { events.add(code); }
        }, settings, ConnectionType.NONE);
        pnm = new ProtectionNotificationManager(settings, session, center, ps, vpn);
        // The shadow exposes posted notifications, so tests can count them and read their extras.
        notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    void activate() {
        // The entitlement settings are set before refresh, so the refresh works with them.
        vpn.setSettings(new ProtectionSettings("ent-1"));
        vpn.refresh();
        ps.setProviderGood(true); // as the DNS probe's success reports it
    }

    /**
     * A dynamic proxy stands in for StatusListener and records only setProtected arguments. Every
     * other call returns null, which Java accepts for void or object return types but turns into a
     * NullPointerException for a primitive one.
     */
    StatusListener hear(List<Boolean> into) {
        return (StatusListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {StatusListener.class}, (p, m, a) -> {
            if (m.getName().equals("setProtected")) into.add((Boolean) a[0]);
            return null;
        });
    }

    @Test public void protectionState() {
        List<Boolean> a = new ArrayList<>(), b = new ArrayList<>();
        ps.registerProtectionStatusChangeListener(hear(a));
        // Two listeners are registered so the test can check that both see the same sequence.
        ps.registerProtectionStatusChangeListener(hear(b));
        ps.setConnectionType(ConnectionType.WIFI);
        ps.setOffNet(true);
        // Wi-Fi, off-net and a started redirect cover the network side, so only the activation
        // inputs remain unmet.
        ps.onNetworkTrafficRedirectingStateChange(NetworkRedirectState.STARTED);
        assertFalse(ps.protectedStatus); // not registered, authorized or provider-good yet
        activate();
        assertTrue(ps.protectedStatus);
        ps.setProviderGood(false); // the provider's report counts
        assertFalse(ps.protectedStatus);
        ps.setProviderGood(true);
        session.setEnabled(false);
        session.setEnabled(true);
        // Revocation is written to settings and also reported to ps. Doing this gives one
        // false/1004 entry, and undoing it gives one true/1003 entry.
        settings.putBoolean(ConfigKey.VPN_REVOKED, true);
        ps.setVpnProfileRevoked(true);
        settings.putBoolean(ConfigKey.VPN_REVOKED, false);
        ps.setVpnProfileRevoked(false);
        ps.onNetworkTrafficRedirectingStateChange(NetworkRedirectState.STOPPED); // off-net unknown again
        // The connection drops to NONE before the protected network id is set. Returning to Wi-Fi
        // with the id "home" then restores protection without off-net, which produces the ninth
        // entry.
        ps.setConnectionType(ConnectionType.NONE);
        ps.setProtectedNetworkId("home");
        ps.setConnectionType(ConnectionType.WIFI);
        assertTrue(ps.protectedStatus);
        // The event list lines up with the listener list entry for entry: 1003 appears with every
        // change to true and 1004 with every change to false. Nine changes give nine entries.
        assertEquals(List.of(1003, 1004, 1003, 1004, 1003, 1004, 1003, 1004, 1003), events);
        assertEquals(List.of(true, false, true, false, true, false, true, false, true), a);
        assertEquals(a, b);
    }

    /**
     * Compares the status the notification manager derives for the given redirect state.
     */
    void expect(app.common.protection.ProtectionStatus status, NetworkRedirectState state) {
        assertEquals(status, pnm.getProtectionStatus(state));
    }

    /**
     * Every negative condition is set first and then cleared one at a time. Each expect therefore
     * shows which remaining condition outranks the others.
     */
    @Test public void statusForTheUser() {
        NetworkRedirectState started = NetworkRedirectState.STARTED;
        session.setEnabled(false);
        settings.putBoolean(ConfigKey.VPN_REVOKED, true);
        ps.setSuspended(true);
        ps.setHotspotActive(true);
        ps.setCaptiveNetwork(true);
        expect(NOT_ACTIVATED, started);
        activate();
        expect(DISABLED, started);
        session.setEnabled(true);
        expect(VPN_PROFILE_REVOKED, started);
        settings.putBoolean(ConfigKey.VPN_REVOKED, false);
        // Another VPN is switched on while still suspended, and the result stays SUSPENDED. This
        // shows suspension outranks another VPN.
        ps.setOtherVpnEnabled(true);
        expect(SUSPENDED, started);
        ps.setSuspended(false);
        expect(OTHER_VPN_ACTIVE, started);
        ps.setOtherVpnEnabled(false);
        expect(HOTSPOT_ENABLED, started);
        ps.setHotspotActive(false);
        expect(CAPTIVE_PORTAL, started);
        ps.setCaptiveNetwork(false);
        // STARTING yields INITIALIZING while the connection type is still NONE, so initializing
        // outranks having no network.
        expect(INITIALIZING, NetworkRedirectState.STARTING);
        expect(NO_NETWORK_CONNECTION, started);
        ps.setConnectionType(ConnectionType.WIFI);
        expect(UNPROTECTED, started);

        // The text is computed from the connection type, redirect state and flag passed in. It
        // reads "Protected" here even though the status above was UNPROTECTED.
        assertEquals("Protected", pnm.getStatusText(ConnectionType.WIFI, started, true));
        ps.setOnNet(true);
        assertEquals("Protected by your local network", pnm.getStatusText(ConnectionType.WIFI, started, true));
        session.setEnabled(false);
        assertEquals("Not protected: Protection is turned off.", pnm.getStatusText(ConnectionType.WIFI, started, true));
        // With DEBUG_MODE set to "1", the same text gains the exact suffix "=disabled," which the
        // test pins.
        settings.putString(ConfigKey.DEBUG_MODE, "1");
        assertEquals("Not protected: Protection is turned off.=disabled,", pnm.getStatusText(ConnectionType.WIFI, started, true));
    }

    /**
     * No notification is posted while protected. Disabling posts notification 20, and re-enabling
     * removes it. A switch to mobile data leaves the status UNPROTECTED, yet the test expects no
     * notification for it.
     */
    @Test public void unprotectedNotification() {
        activate();
        ps.setConnectionType(ConnectionType.WIFI);
        ps.setOffNet(true);
        ps.onNetworkTrafficRedirectingStateChange(NetworkRedirectState.STARTED);
        assertEquals(0, notes.size());
        session.setEnabled(false);
        Notification n = notes.getNotification(20);
        assertEquals("You are not protected", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Protection is turned off.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.R.drawable.ic_status_disabled, n.getSmallIcon().getResId());
        assertEquals(NotificationCenter.CHANNEL_ID, n.getChannelId());
        session.setEnabled(true);
        assertEquals(0, notes.size());
        ps.onNetworkTrafficRedirectingStateChange(NetworkRedirectState.STOPPED);
        ps.setProtectedNetworkId("home"); // protected on this Wi-Fi, until mobile data drops its id
        ps.setConnectionType(ConnectionType.MOBILE);
        assertEquals(UNPROTECTED, pnm.getCurrentStatus());
        assertEquals(0, notes.size());
        // With the field off, the disable below posts nothing, unlike the same step earlier in
        // this test.
        pnm.notificationsEnabled = false;
        ps.setConnectionType(ConnectionType.WIFI);
        ps.setProtectedNetworkId("home");
        session.setEnabled(false);
        assertEquals(0, notes.size());
    }

    @Test public void placeholderExpansion() {
        // Joining every mapping key with spaces and formatting the result gives "Agent VPN". A
        // null input gives an empty string rather than an exception.
        assertEquals("Agent VPN", center.format(String.join(" ", center.getMappings().keySet())));
        assertEquals("", center.format(null));
    }
}
