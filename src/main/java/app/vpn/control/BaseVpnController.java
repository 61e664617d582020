package app.vpn.control;

import com.melvinor.akamai.protocol.CasAuthorizeResponse;
import com.melvinor.akamai.protocol.CasConfigurationResponse;
import com.melvinor.akamai.protocol.CasRegisterRequest;
import com.melvinor.akamai.protocol.CasRegisterResponse;
import com.melvinor.akamai.protocol.CasRotateKeyResponse;
import com.melvinor.akamai.protocol.TestOffNetResponse;
import com.melvinor.akamai.protocol.impl.AuthenticationCredential;
import com.melvinor.akamai.protocol.impl.RegisteredCustomerRequest;
import com.melvinor.akamai.protocol.impl.Request;
import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;
import com.melvinor.akamai.protocol.wirerepresentation.ValidatorAPI;
import com.melvinor.akamai.protocol.wirerepresentation.json.request.JsonRequestBuilder;
import com.melvinor.akamai.protocol.wirerepresentation.json.request.RegisterRequestJsonBuilder;
import com.melvinor.akamai.protocol.wirerepresentation.json.request.RegisteredCustomerRequestJsonBuilder;
import com.mobophiles.common.config.AuthProviderConfig;
import com.mobophiles.common.config.MoboConfigInstance;

import agent.connectivity.v4.Notifier;
import app.agent.core.errors.NetworkException;
import app.agent.http.client.Headers;
import app.agent.http.client.HttpResponse;
import app.agent.platform.vpn.ResponseParser;
import app.agent.vpn.settings.ProtectionSettings;
import app.config.json.JsonNode;
import app.config.policy.Callback;
import app.config.policy.Charsets;
import app.config.policy.ConfigKey;
import app.config.policy.AgentSettings;
import app.config.policy.FileStore;
import app.config.policy.LoggerFactory;
import app.config.policy.MacState;
import app.config.policy.NetworkRedirectState;
import app.config.policy.PreferenceStore;
import app.config.policy.TaskScheduler;
import app.core.protocol.errors.ProtocolException;
import app.core.protocol.settings.ProtocolSettings;
import app.network.ProbeTask;
import app.shared.status.StatusListener;

import org.slf4j.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the device registered, configured and authorized with the authorization service, whose
 * base URL is the serviceUrl of the global config's auth provider. refresh() runs one round and
 * schedules the next: getRefreshIntervalMillis() later, or computeBackoff() of that after a failure.
 * As the validator, it tells its listeners that the provider is good once the DNS probe succeeds,
 * whether the device is off-net after each off-net test, and when it drops its state. As a status
 * listener, it runs the off-net test again whenever redirection stops.
 */
public abstract class BaseVpnController implements VpnController, ValidatorAPI, StatusListener {
    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(BaseVpnController.class.getSimpleName());
    /** The last configuration response as received; loadLastConfiguration reads it back. */
    public static final String CONFIGURE_RESPONSE = "configureResponse.json";
    private static final CasConfigurationResponse NO_CONFIGURATION = new CasConfigurationResponse();
    private static final CasAuthorizeResponse NO_AUTHORIZATION = new CasAuthorizeResponse();

    public final AgentSettings agentSettings;
    public final ParserAPI parserAPI;
    public final TaskScheduler scheduler;
    public final SecretStore secretStore;
    public final RegisterRequestJsonBuilder registerBuilder = new RegisterRequestJsonBuilder();
    public final RegisteredCustomerRequestJsonBuilder customerBuilder = new RegisteredCustomerRequestJsonBuilder(new MacState());

    public volatile ProtectionSettings protectionSettings;
    /** Null until a configuration is applied. */
    public volatile CasConfigurationResponse configuration;
    public volatile Set<String> dnsHosts = new HashSet<>();
    /** The issued key; null while not registered. */
    public volatile AuthenticationCredential credential;
    public volatile String deviceId;
    public volatile CasAuthorizeResponse authorization;
    /** Set once the DNS probe has validated the configured resolvers. */
    public volatile boolean initialized;
    public volatile boolean paused;
    public volatile boolean userControl;
    public volatile boolean connected;
    public volatile long lastUpdateTime;
    /** Failed rounds in a row. */
    public volatile int failures;
    public volatile String accountKey;
    public volatile String endpoint;
    public volatile TaskScheduler.ScheduledTaskHandle task;
    public final List<StatusListener> statusListeners = new CopyOnWriteArrayList<>();

    public BaseVpnController(AgentSettings agentSettings, ResponseParser responseParser, ParserAPI parserAPI, TaskScheduler scheduler, PreferenceStore preferenceStore, Notifier notifier) {
        this.agentSettings = agentSettings;
        this.parserAPI = parserAPI;
        this.scheduler = scheduler;
        this.secretStore = new SecretStore(preferenceStore);
    }

    /**
     * Registers when not registered, fetches the configuration (stored as configureResponse.json
     * and applied through loadLastConfiguration), runs the off-net test, authorizes when
     * checkOffNet agrees, then schedules the next round. A
     * failure that is not recoverable drops the state, so that the next round registers anew.
     */
    @Override
    public synchronized void refresh() {
        long delay = getRefreshIntervalMillis();
        try {
            if (protectionSettings == null) {
                protectionSettings = loadSettings();
            }
            if (!isRegistered()) {
                CasRegisterRequest request = new CasRegisterRequest();
                request.entitlementCode = protectionSettings.entitlementCode;
                request.clientType = getPlatform();
                request.timestamp = System.currentTimeMillis();
                applyRegisterResponse((CasRegisterResponse) parserAPI.parseResponse(CasRegisterResponse.class, send(registerBuilder, request)));
            }
            FileStore.writeBytes(CONFIGURE_RESPONSE, send("/configure").getBytes(Charsets.UTF_8));
            if (!loadLastConfiguration()) {
                throw new ProtocolException("Configuration not applied", null);
            }
            if (checkOffNet(testOffNet())) {
                applyAuthorizeResponse((CasAuthorizeResponse) parserAPI.parseResponse(CasAuthorizeResponse.class, send("/authorize")));
            }
            // The DNS provider check (EDNS data: the device id), retried every 10 s until the next round
            scheduler.schedule(new ProbeTask(getDeviceId(), getDnsHosts(false), getDnsTestHosts(), true, null,
                    v -> setProviderGood(), 10000, System.currentTimeMillis() + getRefreshIntervalMillis()), 0, 0);
            failures = 0;
        } catch (Exception e) {
            failures++;
            delay = computeBackoff(delay);
            LOG.warn("Auth: refresh failed, next in {} ms: {}", delay, e.toString());
            if (!isRecoverableError(e)) {
                resetState();
            }
        }
        connected = failures == 0;
        scheduleRefresh(delay);
    }

    /**
     * The DNS probe's success: initialized, and the listeners told. A probe that ends after the
     * authorization it checked was dropped counts for nothing; the lock keeps it from ending
     * halfway through a drop.
     */
    public synchronized void setProviderGood() {
        if (!isAuthorized()) {
            return;
        }
        initialized = true;
        for (StatusListener listener : statusListeners) {
            listener.setProviderGood(true);
        }
    }

    /** The signed off-net test; the listeners are told whether the device is off-net. */
    public TestOffNetResponse testOffNet() throws ProtocolException, IOException, ParseException {
        TestOffNetResponse response = (TestOffNetResponse) parserAPI.parseResponse(TestOffNetResponse.class, send("/test_offnet"));
        for (StatusListener listener : statusListeners) {
            listener.setOffNet(!response.on_net);
        }
        return response;
    }

    /** Stopped redirection leaves the off-net state unknown, so a registered device tests it again. */
    @Override
    public void onNetworkTrafficRedirectingStateChange(NetworkRedirectState state) {
        if (state == NetworkRedirectState.STOPPED && isRegistered()) {
            try {
                testOffNet();
            } catch (Exception e) {
                LOG.warn("Auth: off-net test failed: {}", e.toString());
            }
        }
    }

    @Override
    public void registerProtectionStatusChangeListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    /** Runs refresh() after delay, in place of a round still waiting. */
    public synchronized void scheduleRefresh(long delay) {
        if (task != null) {
            task.future.cancel(false);
        }
        task = (TaskScheduler.ScheduledTaskHandle) scheduler.schedule(this::refresh, delay, 0);
    }

    /** Sends the request that builder makes of it and returns the body of a 200 answer. */
    public String send(JsonRequestBuilder builder, Request request, Headers.Header... extraHeaders) throws ProtocolException, IOException, ParseException {
        HttpResponse response = builder.asHttpRequest(request, new ProtocolSettings(getServiceUrl())).execute(getTimeoutMillis(), extraHeaders);
        String body = response.getBody() == null ? "" : new String(response.getBody(), Charsets.UTF_8);
        if (response.statusLine.statusCode != HttpURLConnection.HTTP_OK) {
            throw new ProtocolException(response.statusLine + " " + body, null);
        }
        return body;
    }

    /** Sends the registered device's signed request to path, e.g. "/configure". */
    public String send(String path, Headers.Header... extraHeaders) throws ProtocolException, IOException, ParseException {
        RegisteredCustomerRequest request = new RegisteredCustomerRequest(path, credential);
        request.deviceId = deviceId;
        request.configVersion = cfg().config_version;
        request.nonce = UUID.randomUUID().toString();
        return send(customerBuilder, request, extraHeaders);
    }

    /** The serviceUrl of the first auth provider in the global config that names one. */
    public String getServiceUrl() {
        for (AuthProviderConfig provider : MoboConfigInstance.get().getGlobal().getAuthProvider().values()) {
            if (provider.getServiceUrl() != null) {
                return provider.getServiceUrl();
            }
        }
        return null;
    }

    /** Applies the stored configureResponse.json; false when there is none or it cannot be applied. */
    public abstract boolean loadLastConfiguration();

    /** The wait after a failure, given the usual wait. */
    public abstract long computeBackoff(long delay);

    public abstract long getRefreshIntervalMillis();

    /**
     * stepSeconds, doubled for each failure in a row after the first (at most maxDoublings times),
     * and never more than delay, the usual wait.
     */
    public long backoff(long delay, int maxDoublings, int stepSeconds) {
        return Math.min(delay, (stepSeconds * 1000L) << Math.min(Math.max(failures - 1, 0), maxDoublings));
    }

    /** Authorization is due once registered and configured. */
    public boolean shouldAuthorize() {
        return isProvisioned();
    }

    /** The stored setting. @throws NetworkException when it has no value */
    public String getConfigValue(ConfigKey key) throws NetworkException {
        String value = agentSettings.getString(key);
        if (value == null) {
            throw new NetworkException("No value for " + key);
        }
        return value;
    }

    /** Never null. */
    public HashSet<String> toHostSet(List<String> hosts) {
        return hosts == null ? new HashSet<>() : new HashSet<>(hosts);
    }

    private CasConfigurationResponse cfg() {
        CasConfigurationResponse c = configuration;
        return c == null ? NO_CONFIGURATION : c;
    }

    private CasAuthorizeResponse auth() {
        CasAuthorizeResponse a = authorization;
        return a == null ? NO_AUTHORIZATION : a;
    }

    private void setCredential(JsonNode node) {
        credential = new AuthenticationCredential(node.get("key_id"), node.get("key_type"), node.get("key"));
        try {
            secretStore.writeSecret(credential.getKey());
        } catch (IOException e) {
            LOG.warn("Auth: secret not stored: {}", e.toString());
        }
    }

    @Override
    public void storeCredentials(String accountKey, String endpoint) {
        this.accountKey = accountKey;
        this.endpoint = endpoint;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public long getTimeoutMillis() {
        long timeout = cfg().timeout_ms;
        return timeout > 0 ? timeout : 10000;
    }

    /** Also forgets the settings and the stored configuration. */
    @Override
    public void clearState() {
        resetState();
        protectionSettings = null;
        dnsHosts = new HashSet<>();
        FileStore.delete(CONFIGURE_RESPONSE);
    }

    /** Drops registration, configuration and authorization; the listeners hear that the provider is not good. */
    @Override
    public void resetState() {
        credential = null;
        deviceId = null;
        configuration = null;
        authorization = null;
        initialized = false;
        for (StatusListener listener : statusListeners) {
            listener.setProviderGood(false);
        }
    }

    @Override
    public void resolveAddresses(Callback<List<InetAddress>> callback) {
        List<InetAddress> addresses = new ArrayList<>();
        for (String host : dnsHosts) {
            try {
                addresses.add(InetAddress.getByName(host));
            } catch (UnknownHostException e) {
                LOG.warn("Auth: bad DNS host {}", host);
            }
        }
        callback.callback(addresses);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /** A failure to reach the service; a refused or unreadable answer is not recoverable. */
    @Override
    public boolean isRecoverableError(Exception e) {
        return e instanceof IOException;
    }

    @Override
    public boolean isConfigured() {
        return configuration != null;
    }

    @Override
    public boolean isRegistered() {
        return credential != null;
    }

    @Override
    public void applyRegisterResponse(CasRegisterResponse response) {
        deviceId = response.device_id;
        setCredential(response.auth_credential);
    }

    @Override
    public boolean isProvisioned() {
        return isRegistered() && isConfigured();
    }

    /** Leaves dnsHosts as they are. */
    @Override
    public void applyConfigurationResponse(CasConfigurationResponse configurationResponse) {
        configuration = configurationResponse;
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public void applyRotateKeyResponse(CasRotateKeyResponse response) {
        setCredential(response.auth_credential);
    }

    @Override
    public ProtectionSettings getSettings() {
        return protectionSettings;
    }

    /** Also stores the entitlement code, which loadSettings reads on the next start. */
    @Override
    public void setSettings(ProtectionSettings protectionSettings) {
        this.protectionSettings = protectionSettings;
        agentSettings.putString(ConfigKey.SPS_ENTITLEMENTCODE, protectionSettings.entitlementCode);
    }

    @Override
    public boolean isAuthorized() {
        return authorization != null;
    }

    /** Whether the last round succeeded. */
    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void applyAuthorizeResponse(CasAuthorizeResponse response) {
        authorization = response;
    }

    @Override
    public String getProfileId() throws NetworkException {
        return cfg().profile_id;
    }

    @Override
    public boolean isAddressAllowed(InetSocketAddress address) {
        return isHostAllowed(address.getHostString());
    }

    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public int getCheckCount() throws NetworkException {
        return cfg().check_count;
    }

    @Override
    public String getEntitlementCode() throws NetworkException {
        ProtectionSettings s = protectionSettings;
        return s != null ? s.entitlementCode : getConfigValue(ConfigKey.SPS_ENTITLEMENTCODE);
    }

    /** With refresh, reads the stored configuration when none is applied yet. */
    @Override
    public Set<String> getDnsHosts(boolean refresh) throws NetworkException {
        if (refresh && !isConfigured()) {
            loadLastConfiguration();
        }
        return dnsHosts;
    }

    @Override
    public String getSecret() {
        ProtectionSettings s = protectionSettings;
        return s == null ? null : s.secret;
    }

    @Override
    public boolean isActive() {
        return isAuthorized() && !paused;
    }

    @Override
    public String getHostName() throws NetworkException {
        return cfg().host_name;
    }

    @Override
    public String getServerHost() {
        return cfg().server_host;
    }

    @Override
    public String getUsername() throws NetworkException {
        return auth().username;
    }

    @Override
    public Set<String> getAllowedHosts() throws NetworkException {
        return toHostSet(cfg().allowed_hosts);
    }

    @Override
    public boolean isHostAllowed(String host) {
        return toHostSet(cfg().allowed_hosts).contains(host);
    }

    @Override
    public String getCertificate() throws NetworkException {
        return cfg().certificate;
    }

    @Override
    public String getAccountId() throws NetworkException {
        return auth().account_id;
    }

    @Override
    public String getEndpoint() throws NetworkException {
        return endpoint;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void setUserControl(boolean userControl) {
        this.userControl = userControl;
    }

    @Override
    public Set<String> getExcludedHosts() {
        return toHostSet(cfg().excluded_hosts);
    }

    @Override
    public String getAccountKey() throws NetworkException {
        return accountKey;
    }

    /** The controller does not watch Wi-Fi. */
    @Override
    public boolean isWifiConnected() {
        return false;
    }

    @Override
    public String getToken() {
        return auth().token;
    }

    @Override
    public String getAccountName() throws NetworkException {
        return auth().account_name;
    }

    @Override
    public String getClientVersion() {
        return cfg().client_version;
    }

    /** Drops the state and runs a round now, which registers with the current settings. */
    @Override
    public synchronized void reload() {
        resetState();
        scheduleRefresh(0);
    }
}
