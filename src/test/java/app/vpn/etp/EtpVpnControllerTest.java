/*
 * Tests EtpVpnController against one AuthServiceStub shared by the whole class. Before each test,
 * FileStore is pointed at a fresh temporary folder and the shipped config is copied there with the
 * stub's URL, so saved settings and secrets do not carry over from one test to the next.
 * controller() builds a controller over the preference file "t" and TaskScheduler.INSTANCE, and
 * calling it again builds a second controller over the same stores. Most tests activate with their
 * own entitlement code through activate(), which sets the settings and runs one refresh round.
 */
package app.vpn.etp;

import static org.junit.Assert.*;

import com.melvinor.akamai.protocol.TestOffNetResponse;
import com.melvinor.akamai.protocol.wirerepresentation.json.response.JsonParserDispatcher;
import com.mobophiles.cacheengine.CacheUtilities;

import app.agent.http.client.Headers;
import app.agent.vpn.settings.ProtectionSettings;
import app.config.json.JsonMapper;
import app.config.policy.*;
import app.deeplink.ActivationDeeplinkHandler;
import app.service.EventBus;
import app.shared.protection.InputField;
import app.network.DnsProbe;
import app.stubs.AuthServiceStub;
import app.stubs.DnsStub;
import app.vpn.control.SecretStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EtpVpnControllerTest {
    /**
     * Static so that a single stub serves every test; start() opens it and stop() closes it.
     */
    static AuthServiceStub stub;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    EtpVpnController c;

    @BeforeClass public static void start() throws Exception { stub = new AuthServiceStub(0); }
    @AfterClass public static void stop() { stub.close(); }

    @Before public void setUp() throws Exception {
        FileStore.directory = tmp.getRoot();
        File yml = tmp.newFile("mobo_config.yml");
        Files.writeString(yml.toPath(), Files.readString(Path.of("src/main/assets/mobo_config.yml")).replace("http://127.0.0.1:8089", stub.url()));
        CacheUtilities.g_yamlPath = yml.getPath();
        c = controller();
    }

    EtpVpnController controller() {
        SharedPreferencesStore prefs = new SharedPreferencesStore(RuntimeEnvironment.getApplication().getSharedPreferences("t", 0));
        AgentSettings settings = new SettingsContext(new CachedPreferences(prefs, new SettingsDefaults(), new EventBus()));
        return new EtpVpnController(settings, null, new JsonParserDispatcher(new JsonMapper()), TaskScheduler.INSTANCE, prefs, null);
    }

    void activate(String entitlement) {
        c.setSettings(new ProtectionSettings(entitlement));
        // The tests assert right after this call, so refresh completes registration, configuration
        // and authorization before it returns.
        c.refresh();
    }

    @Test public void activation() throws Exception {
        ActivationDeeplinkHandler h = new ActivationDeeplinkHandler(c);
        assertTrue(h.isValidLink("ent-1"));
        assertFalse(h.isValidLink(""));
        // Submitting a form without the activationLink field throws.
        assertThrows(IllegalStateException.class, () -> h.onInputFormSubmitted(Map.of()));
        h.onInputFormSubmitted(Map.of("activationLink", new InputField("ent-1")));
        assertEquals("ent-1", c.getSettings().entitlementCode);
        // Submitting only stores the code, and registration waits for onFinished().
        assertFalse(c.isRegistered());
        h.onFinished();
        // onFinished() works in the background, so this polls up to 200 × 25 ms = 5 s.
        for (int i = 0; i < 200 && !c.isAuthorized(); i++) Thread.sleep(25);
        assertTrue(c.isRegistered());
    }

    @Test public void registerConfigureAuthorize() throws Exception {
        assertFalse(c.isUserControlEnabled());
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures stderr during activation so the log can be checked afterwards.
        System.setErr(new PrintStream(log, true));
        try {
            activate("ent-2");
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("json: input received"));
        assertFalse(log.toString().contains(c.authorization.token)); // the token stays out of the log
        assertTrue(c.isRegistered() && c.isConfigured() && c.isAuthorized());
        // The configured DNS hosts include both loopback addresses.
        assertEquals(Set.of("127.0.0.1", "::1"), c.getDnsHosts(false));
        assertEquals(Set.of("etpa.test"), c.getDnsTestHosts());
        assertTrue(c.isUserControlEnabled()); // "Enable"
    }

    @Test public void restart() throws Exception {
        // The fresh folder holds no saved configuration, and the second controller loads the one
        // that the first activation saved in the same folder.
        assertFalse(c.loadLastConfiguration());
        activate("ent-3");
        EtpVpnController next = controller();
        assertTrue(next.loadLastConfiguration());
        assertEquals(Set.of("127.0.0.1", "::1"), next.getDnsHosts(false));
    }

    @Test public void offNet() throws Exception {
        activate("ent-4");
        // With this Forwarded header, the response parses as on-net, and without it as off-net.
        String onNet = c.send("/test_offnet", new Headers.Header("Forwarded", "by=protected"));
        assertFalse(c.checkOffNet((TestOffNetResponse) c.parserAPI.parseResponse(TestOffNetResponse.class, onNet)));
        TestOffNetResponse off = (TestOffNetResponse) c.parserAPI.parseResponse(TestOffNetResponse.class, c.send("/test_offnet"));
        assertTrue(c.checkOffNet(off));
        // resetState() clears what checkOffNet relied on, so the same off-net response no longer
        // reports true.
        c.resetState();
        assertFalse(c.checkOffNet(off));
    }

    @Test public void settings() throws Exception {
        activate("ent-5");
        String key = c.credential.getKey();
        // A fresh controller reads back the saved code and a secret equal to the credential's key,
        // with an empty device id.
        ProtectionSettings s = controller().loadSettings();
        assertEquals("ent-5", s.entitlementCode);
        assertEquals(key, s.secret);
        assertEquals("", s.deviceId);
        FileStore.delete(SecretStore.NAME);
        // The secret is still found after SecretStore's file is deleted.
        assertEquals(key, controller().loadSettings().secret);
    }

    @Test public void providerCheck() throws Exception {
        try (DnsStub dns = new DnsStub("127.0.0.1", true)) {
            activate("ent-6");
            // Initialization finishes in the background after activation, so this polls for up to
            // 5 s.
            for (int i = 0; i < 200 && !c.isInitialized(); i++) Thread.sleep(25);
            assertTrue(c.isInitialized());
            Object edns = DnsProbe.buildEdnsOption(c.getDeviceId());
            // Some query the stub received carries, under option code 26946, the option built from
            // this device's id.
            assertTrue(dns.queries.stream().anyMatch(q -> q.getOPT().getOptions(26946).contains(edns)));
        }
    }
}
