/*
 * Runs AgentService under Robolectric against local authorization, console and DNS stubs. It
 * checks how the proxy, VPN authorization, notifications and config react to starts, preference
 * edits, a connectivity broadcast and config file changes. setUp opens the stubs, marks the app as
 * installed now, and writes the shipped config into the app's files directory with the stubs' URL
 * and port swapped in. Each test starts the service through start() and uses await to keep turning
 * the main looper until background work shows its effect.
 */
package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import agent.connectivity.v4.ProxyConnectionHandler;
import agent.connectivity.v4.VpnPauseController;
import app.common.protection.ProtectionStatus;
import app.config.policy.ConfigKey;
import app.config.policy.NetworkRedirectState;
import app.stubs.AuthServiceStub;
import app.stubs.ConsoleStub;
import app.stubs.DnsStub;

import com.mobophiles.common.config.MoboConfigInstance;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AgentServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The service's own preference file; tests edit it to change settings while the service runs.
     */
    SharedPreferences prefs = app.getSharedPreferences(AgentService.PREFERENCES, 0);
    /**
     * The config copy that the service reads at start.
     */
    File config = new File(app.getFilesDir(), "mobo_config.yml");
    AuthServiceStub auth;
    ConsoleStub console;
    DnsStub dns;
    ServiceController<AgentService> controller;
    AgentService service;

    @Before
    public void setUp() throws Exception {
        auth = new AuthServiceStub(0);
        console = new ConsoleStub(0);
        dns = new DnsStub("127.0.0.1", true);
        // Makes the first-install time now, so the trial is running, unless a test overrides it.
        AgentHost.install(app);
        // the copy the start keeps: the shipped config, with the stand-ins' ports
        Files.writeString(config.toPath(), Files.readString(Path.of("src/main/assets/mobo_config.yml"))
                .replace("http://127.0.0.1:8089", auth.url()).replace("managementConsolePort: 8090", "managementConsolePort: " + console.port()));
    }

    @After
    public void tearDown() throws InterruptedException {
        auth.close();
        console.close();
        dns.close();
    }

    AgentService start(String activation) {
        // create() then startCommand with start id 1 delivers the intent as the first start; the
        // controller is kept for later starts and for destroy().
        controller = Robolectric.buildService(AgentService.class, AgentHost.start(app, activation)).create().startCommand(0, 1);
        return service = controller.get();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 800 rounds of 25 ms, about 20 s, idling the main looper each round so that posted
        // callbacks run; if the condition never holds, the final assert fails.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    boolean protectedAs(String entitlement) {
        // Counts only protection whose current authorization belongs to the given code, so an
        // authorization left over from an earlier code does not satisfy it.
        return service.protectionStatus.protectedStatus && service.vpn.authorization != null
                && entitlement.equals(service.vpn.authorization.username);
    }

    @Test
    public void startJoinsEveryPart() throws Exception {
        start("ent-1");
        int port = service.proxy.port;
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write(("GET http://127.0.0.1/check HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                    + "X-Example-Proxy-Validate: MARCO\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // readAllBytes returns because the proxy closes the connection after its reply to the
            // check.
            String reply = new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n") && reply.contains("X-Example-Proxy-Validate: POLO\r\n"));
        }
        // Waits both for protection under ent-1 and for at least one report to reach the console.
        await(() -> protectedAs("ent-1") && !console.received.isEmpty());
        assertTrue(service.vpn.isInitialized());

        // a later start with another code registers with it; an empty one is refused
        controller.withIntent(AgentHost.start(app, "ent-2")).startCommand(0, 2);
        // Start ids 2 and 3 mark these as later starts of the same service instance.
        await(() -> protectedAs("ent-2"));
        controller.withIntent(AgentHost.start(app, "")).startCommand(0, 3);
        // The empty code counts as a failure, and the service drops both registration and
        // protection.
        await(() -> service.vpn.failures > 0);
        assertFalse(service.protectionStatus.protectedStatus || service.vpn.isRegistered());
        assertEquals(ProtectionStatus.NOT_ACTIVATED, service.notifications.getCurrentStatus());

        // stopping the service closes the proxy
        controller.destroy();
        // After destroy(), nothing listens on the proxy's port any more.
        assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), port).close());
    }

    @Test
    public void settingsChangePausesWithoutBroadcast() throws Exception {
        start("ent-1");
        await(() -> protectedAs("ent-1"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // commit() writes synchronously, and idling the looper lets the preference listener run
        // before the asserts.
        prefs.edit().putString(ConfigKey.PAUSE_APP.prefKey, "app").commit();
        ShadowLooper.idleMainLooper();
        assertEquals(NetworkRedirectState.STOPPED, service.protectionStatus.redirectingState);
        // the off-net test ran again: off the protected network, paused reads as unprotected
        assertEquals(Boolean.TRUE, service.protectionStatus.offNet);
        assertEquals(ProtectionStatus.UNPROTECTED, service.notifications.getCurrentStatus());
        // Notification 20 is shown while unprotected and is removed once protection returns.
        assertNotNull(shadowOf(notifications).getNotification(20));

        prefs.edit().remove(ConfigKey.PAUSE_APP.prefKey).commit();
        ShadowLooper.idleMainLooper();
        assertTrue(service.protectionStatus.protectedStatus);
        assertNull(shadowOf(notifications).getNotification(20));
    }

    @Test
    public void expiredTrialReadsAsUnprotected() throws Exception {
        // installed 31 days ago: the 30-day trial has ended, so redirection stays where it begins, STOPPED
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000;
        start("ent-1");
        // Authorization succeeds, but the expired trial leaves the status UNPROTECTED.
        await(() -> service.vpn.isAuthorized());
        ShadowLooper.idleMainLooper();
        assertEquals(ProtectionStatus.UNPROTECTED, service.notifications.getCurrentStatus());
    }

    @Test
    public void lostAuthorizationIsShown() throws Exception {
        start("ent-1");
        await(() -> protectedAs("ent-1"));
        // the authorization service restarts and no longer knows the device: 401 on the next round
        int port = Integer.parseInt(auth.url().substring(auth.url().lastIndexOf(':') + 1));
        auth.close();
        auth = new AuthServiceStub(port);
        // refresh() runs the round directly, so the asserts need no await.
        service.vpn.refresh();
        assertFalse(service.protectionStatus.protectedStatus || service.vpn.isRegistered());
        assertEquals(ProtectionStatus.NOT_ACTIVATED, service.notifications.getCurrentStatus());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20));
    }

    @Test
    public void networkChangeMovesTheConnection() {
        start("ent-1");
        // Reaches the connection for the current network through the pause controller.
        ProxyConnectionHandler connection = (ProxyConnectionHandler)
                ((VpnPauseController) service.clientManager.proxyController).networkInfoSource.getCurrentNetwork();
        assertEquals(NetworkRedirectState.STARTED, connection.proxyTracker.state);
        assertTrue(connection.isActive());

        // Disabling alone is not asserted on; the connectivity broadcast that follows is what
        // makes the handler stop redirecting.
        prefs.edit().putBoolean(ConfigKey.ENABLED.prefKey, false).commit();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(NetworkRedirectState.STOPPED, connection.proxyTracker.state);
        assertFalse(connection.isActive());
    }

    @Test
    public void configReplacedWhenMalformedAndReloadedWhenChanged() throws Exception {
        // The copy with the stubs' ports that setUp wrote.
        String shipped = Files.readString(config.toPath());
        // Unclosed YAML flow sequence, which cannot be parsed.
        Files.writeString(config.toPath(), "global: [");
        start("ent-1");
        // The start replaces the malformed copy with the shipped asset exactly, without the stubs'
        // ports.
        assertEquals(Files.readString(Path.of("src/main/assets/mobo_config.yml")), Files.readString(config.toPath()));
        // The shipped config leaves tethering restricted, and the changed copy below lifts that
        // restriction.
        assertTrue(service.clientManager.tetheringRestricted);

        // a changed copy: its defaults are read back, and the config listeners hear of it
        Files.writeString(config.toPath(), shipped.replace("serverRegion: \"AUTOSELECT\"", "serverRegion: \"US\""));
        // get() picks up the edited file, and idling the looper delivers the config listeners'
        // callbacks.
        MoboConfigInstance.get();
        ShadowLooper.idleMainLooper();
        assertEquals("US", service.vpn.agentSettings.getString(ConfigKey.DCP_SERVER_REGION));
        assertFalse(service.clientManager.tetheringRestricted);
    }
}
