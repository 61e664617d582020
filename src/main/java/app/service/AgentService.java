package app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import agent.common.RoamingState;
import agent.common.TrialManager;
import agent.connectivity.v4.AndroidPauseController;
import agent.connectivity.v4.DnsCache;
import agent.connectivity.v4.ManualModeController;
import agent.connectivity.v4.NetworkTrafficListener;
import agent.connectivity.v4.NotificationCenter;
import agent.connectivity.v4.SimNotifier;
import agent.device.SimInfo;
import agent.device.WifiInfoProvider;
import agent.network.mitm.MitmController;
import agent.proxy.TimeStats;
import agent.vpn.portal.detection.PortalDetector;
import app.agent.network.state.AbstractConnectionBase;
import app.agent.platform.vpn.ConnectionMode;
import app.agent.platform.vpn.ResponseParser;
import app.config.json.JsonMapper;
import app.config.policy.CachedPreferences;
import app.config.policy.Context2;
import app.config.policy.FileStore;
import app.config.policy.SettingsContext;
import app.config.policy.SettingsDefaults;
import app.config.policy.SharedPreferencesStore;
import app.config.policy.TaskScheduler;
import app.network.ProtectionStatus;
import app.proxy.ProxySettings;
import app.service.events.EventLogger;
import app.shared.protection.monitor.network.NetworkMonitor;
import app.shared.session.Session;
import app.vpn.etp.EtpVpnController;
import app.vpn.status.ProtectionNotificationManager;

import com.melvinor.akamai.protocol.wirerepresentation.json.response.JsonParserDispatcher;
import com.mobophiles.agent.messaging.model.ConnectionType;
import com.mobophiles.cacheengine.CacheUtilities;

import java.io.IOException;

/**
 * The start: creates the agent's parts and joins them. The settings over the copied-out config,
 * one event bus and one DnsCache for all; the VPN controller registers, configures and authorizes
 * and its DNS probe validates the provider; protection status and its notification follow the
 * controller, the pause controller and the network; the pause controller hears every
 * connectivity change; the client manager starts the proxy and the console poster.
 */
public class AgentService extends Service {
    /** The SharedPreferences file of the settings. */
    public static final String PREFERENCES = "settings";

    public Context2 settings;
    public EtpVpnController vpn;
    public ProtectionStatus protectionStatus;
    public ProtectionNotificationManager notifications;
    public AndroidPauseController pauseController;
    public BroadcastReceiver connectivityReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            CacheUtilities.moveAssetToDirectory(getResources(), "mobo_config.yml", getFilesDir().getPath(), false);
        } catch (IOException e) {
            throw new IllegalStateException("Config not copied out", e);
        }
        FileStore.directory = getFilesDir();
        EventBus eventBus = new EventBus();
        SharedPreferencesStore store = new SharedPreferencesStore(getSharedPreferences(PREFERENCES, MODE_PRIVATE));
        settings = new SettingsContext(new CachedPreferences(store, new SettingsDefaults(), eventBus));
        ResponseParser mode = () -> ConnectionMode.PROXY;
        DnsCache dnsCache = new NotificationCenter(this, settings, mode);
        EventLogger eventLogger = new EventLogger();

        vpn = new EtpVpnController(settings, mode, new JsonParserDispatcher(new JsonMapper()), TaskScheduler.INSTANCE, store, dnsCache);
        Session session = new Session(settings);
        protectionStatus = new ProtectionStatus(session, vpn, new NetworkMonitor(vpn), vpn, eventLogger, settings, ConnectionType.NONE);
        notifications = new ProtectionNotificationManager(settings, session, dnsCache, protectionStatus, vpn);

        agent.network.monitor.NetworkMonitor network = new agent.network.monitor.NetworkMonitor(this);
        network.addListener(type -> protectionStatus.setConnectionType((ConnectionType) type));
        AbstractConnectionBase current = new AbstractConnectionBase() {
            @Override
            public boolean isActive() {
                return true;
            }
        };
        pauseController = new AndroidPauseController(log -> vpn.isPaused(), settings,
                new WifiInfoProvider((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)), network,
                () -> current, new RoamingState(), mode, new PortalDetector(),
                new SimInfo((TelephonyManager) getSystemService(TELEPHONY_SERVICE)),
                new SimNotifier(this, settings, () -> new String[0], dnsCache), new TimeStats(), eventBus,
                (idle, force) -> { }, new MitmController(), new ProxySettings(), new agent.connectivity.Session(),
                new ManualModeController(), new TrialManager(this), dnsCache, () -> vpn.getServiceUrl() != null,
                eventLogger::logEvent, protectionStatus, protectionStatus);
        eventBus.subscribe(new NetworkTrafficListener(protectionStatus));

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pauseController.onResult(intent);
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        pauseController.start();
        vpn.reload();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
