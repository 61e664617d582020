package app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import agent.common.RoamingState;
import agent.common.TrialManager;
import agent.connectivity.v4.AndroidClientManager;
import agent.connectivity.v4.AndroidPauseController;
import agent.connectivity.v4.ConnectionStats;
import agent.connectivity.v4.Notifier;
import agent.connectivity.v4.LifecycleRegistry;
import agent.connectivity.v4.ManualModeController;
import agent.connectivity.v4.NetworkNotifier;
import agent.connectivity.v4.NetworkTrafficListener;
import agent.connectivity.v4.NotificationCenter;
import agent.connectivity.v4.ProxyHandlerFactory;
import agent.connectivity.v4.SimNotifier;
import agent.connectivity.v4.StatHandler;
import agent.device.SimInfo;
import agent.device.WifiInfoProvider;
import agent.network.mitm.MitmController;
import agent.proxy.TimeStats;
import agent.vpn.portal.detection.PortalDetector;
import app.agent.core.AppSettings;
import app.agent.network.state.AbstractConnectionBase;
import app.agent.platform.vpn.ConnectionMode;
import app.agent.platform.vpn.ResponseParser;
import app.agent.proxy.ProxyTracker;
import app.agent.service.ServiceRegistry;
import app.agent.service.StateStore;
import app.agent.service.messaging.MessageFactory;
import app.cache.config.CacheConfig;
import app.cache.config.ConnectionInfo;
import app.cache.state.ConnectivityState;
import app.config.json.JsonMapper;
import app.config.policy.CachedPreferences;
import app.config.policy.FileStore;
import app.config.policy.PreferenceChangedEvent;
import app.config.policy.SettingsContext;
import app.config.policy.SettingsDefaults;
import app.config.policy.SharedPreferencesStore;
import app.config.policy.TaskScheduler;
import app.core.db.ObjectDatabase;
import app.core.db.factory.Bootstrap;
import app.core.db.factory.ComponentFactory;
import app.deeplink.ActivationDeeplinkHandler;
import app.handler.ServiceHandler;
import app.network.ProtectionStatus;
import app.proxy.ProxyService;
import app.proxy.ProxySettings;
import app.proxy.startup.ProxyStartConfig;
import app.service.events.EventLogger;
import app.service.monitor.ConnectivityMonitor;
import app.service.monitor.MetricsSink;
import app.service.tracking.ConnectionState;
import app.service.tracking.NetworkCache;
import app.service.tracking.RequestQueue;
import app.service.tracking.TrafficController;
import app.shared.protection.monitor.network.NetworkMonitor;
import app.shared.protection.InputField;
import app.shared.session.Session;
import app.vpn.etp.EtpVpnController;
import app.vpn.status.ProtectionNotificationManager;

import com.melvinor.akamai.protocol.wirerepresentation.json.response.JsonParserDispatcher;
import com.mobophiles.agent.messaging.model.ConnectionType;
import com.mobophiles.cacheengine.CacheUtilities;
import com.mobophiles.common.config.DataCompressionProxyManager;
import com.mobophiles.common.config.MoboConfigInstance;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Random;

/**
 * The start: creates the agent's parts and joins them. The settings over the copied-out config,
 * one event bus and one Notifier for all; the VPN controller registers, configures and authorizes
 * and its DNS probe validates the provider; protection status and its notification follow the
 * controller, the pause controller and the network; the pause controller hears every
 * connectivity change; the client manager starts the proxy and the console poster.
 */
public class AgentService extends Service {
    /** The SharedPreferences file of the settings. */
    public static final String PREFERENCES = "settings";
    /** The activation form's field, and the start intent's extra, that holds the activation code. */
    public static final String ACTIVATION_LINK = "activationLink";

    public EtpVpnController vpn;
    public ProtectionStatus protectionStatus;
    public ProtectionNotificationManager notifications;
    public ProxyService proxy;
    public AndroidClientManager clientManager;
    public BroadcastReceiver connectivityReceiver;
    /** Kept here, since SharedPreferences holds its listeners weakly. */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // the settings' defaults come from the config, so it is copied out first; a copy that
        // cannot be read is copied again with overwrite, as ClientManager.initialize does
        try {
            CacheUtilities.moveAssetToDirectory(getResources(), "mobo_config.yml", getFilesDir().getPath(), false);
            try {
                MoboConfigInstance.get().getGlobal();
            } catch (IllegalStateException e) {
                CacheUtilities.moveAssetToDirectory(getResources(), "mobo_config.yml", getFilesDir().getPath(), true);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Config not copied out", e);
        }
        FileStore.directory = getFilesDir();
        EventBus eventBus = new EventBus();
        SharedPreferencesStore store = new SharedPreferencesStore(getSharedPreferences(PREFERENCES, MODE_PRIVATE));
        SettingsDefaults defaults = new SettingsDefaults();
        CachedPreferences preferences = new CachedPreferences(store, defaults, eventBus);
        AppSettings settings = new SettingsContext(preferences);
        // traffic goes through the local proxy; the agent sets up no VpnService
        ResponseParser mode = () -> ConnectionMode.PROXY;
        Notifier notifier = new NotificationCenter(this, settings, mode);
        EventLogger eventLogger = new EventLogger();
        JsonMapper jsonMapper = new JsonMapper();

        vpn = new EtpVpnController(settings, mode, new JsonParserDispatcher(jsonMapper), TaskScheduler.INSTANCE, store, notifier);
        Session session = new Session(settings);
        // the status starts from the current network, so only later changes count as connection changes
        agent.network.monitor.NetworkMonitor network = new agent.network.monitor.NetworkMonitor(this);
        network.refresh(false);
        protectionStatus = new ProtectionStatus(session, vpn, new NetworkMonitor(vpn), vpn, eventLogger, settings, network.activeConnectionType);
        // the controller's off-net test on stopped redirection comes before the notification's update
        protectionStatus.registerProtectionStatusChangeListener(vpn);
        notifications = new ProtectionNotificationManager(settings, session, notifier, protectionStatus, vpn);

        // the connection the agent works over: Android's active network, as the handler reads it
        AbstractConnectionBase current = (AbstractConnectionBase) new ProxyHandlerFactory(() -> this, () -> eventBus,
                MessageFactory::new, () -> settings, StateStore::new, ProxyTracker::new, () -> settings,
                DataCompressionProxyManager::new, () -> notifier, ServiceRegistry::new).get();
        network.addListener(type -> protectionStatus.setConnectionType((ConnectionType) type));
        ProxySettings proxySettings = new ProxySettings();
        agent.connectivity.Session vpnPolicy = new agent.connectivity.Session();
        // auth providers count as registered while the config names the service the controller registers with
        AndroidPauseController pauseController = new AndroidPauseController(log -> vpn.isPaused(), settings,
                new WifiInfoProvider((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)), network,
                () -> current, new RoamingState(), mode, new PortalDetector(),
                new SimInfo((TelephonyManager) getSystemService(TELEPHONY_SERVICE)),
                new SimNotifier(this, settings, () -> new String[0], notifier), new TimeStats(), eventBus,
                (idle, force) -> { }, new MitmController(), proxySettings, vpnPolicy, new ManualModeController(),
                new TrialManager(this), notifier, () -> vpn.getServiceUrl() != null, eventLogger::logEvent,
                protectionStatus, protectionStatus);
        eventBus.subscribe(new NetworkTrafficListener(protectionStatus));
        // each changed setting reaches the pause controller as a PreferenceChangedEvent
        eventBus.subscribe(pauseController);
        preferenceListener = (prefs, key) -> eventBus.post(new PreferenceChangedEvent(store, key, defaults));
        store.prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        proxy = new ProxyService(settings, proxySettings, notifier, new File(getFilesDir(), "proxy_hosts"));
        clientManager = new AndroidClientManager(this, new CacheConfig(), new ConnectionState(), mode, settings, store,
                new LifecycleRegistry(), new ObjectDatabase(), new ServiceConfig(), new ComponentFactory(), null, proxy,
                new ConnectionInfo(), new Random(), eventBus, null, this::stopSelf, new ConnectivityMonitor(), jsonMapper,
                new EventDispatcher(), new FileStore(), new TrafficController(), new NetworkCache(), new MetricsSink(),
                new Bootstrap(), notifier, new ConnectivityState(), new BaseCacheUsage(), new RequestQueue(), new ProxyConfig(),
                new ServiceHandler(), vpnPolicy, pauseController, new ConnectionStats(), eventLogger, TaskScheduler.INSTANCE,
                vpn, new NetworkNotifier());
        // the agent keeps no stats worker
        clientManager.initialize(new StatHandler() {
            @Override
            public void init(ProxyStartConfig start) {
            }

            @Override
            public void stop(long timeoutMs) {
            }
        }, config -> new Handler(getMainLooper()).post(() -> preferences.reload(true)), null, null, false);

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                current.onConnectionChange(false);
                pauseController.onResult(intent);
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        current.onConnectionChange(false); // the current network
        pauseController.start();
        // a start that leaves redirection STOPPED, where it begins, posts no change: the status hears it here
        eventBus.post(pauseController.getNetworkState());
        vpn.reload();
    }

    /** A user's activation code may come with the start, under the activation form's field name. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String code = intent == null ? null : intent.getStringExtra(ACTIVATION_LINK);
        if (code != null) {
            ActivationDeeplinkHandler activation = new ActivationDeeplinkHandler(vpn);
            try {
                activation.onInputFormSubmitted(Map.of(ACTIVATION_LINK, new InputField(code)));
            } catch (Exception e) {
                throw new IllegalStateException("Activation not taken", e);
            }
            activation.onFinished();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        clientManager.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
