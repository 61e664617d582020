/*
 * Gives VpnPauseController its Android parts. Android managers taken from the NetworkMonitor's
 * Context feed each WifiNetworkState snapshot that an evaluation uses. Resume, pause, stop and
 * restart map onto resolveState with STARTED, STOPPED or STARTING. start, restartService and
 * setTarget each run evaluateConnectionChange with their own event type, and requestCheck answers
 * synchronously through isApplicable.
 */
package agent.connectivity.v4;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import agent.common.RoamingState;
import agent.common.TrialManager;
import agent.connectivity.Session;
import agent.device.SimInfo;
import agent.device.WifiInfoProvider;
import agent.device.metrics.MetricsLogger;
import agent.network.mitm.MitmController;
import agent.network.monitor.NetworkInfoSource;
import agent.network.monitor.NetworkMonitor;
import agent.proxy.TimeStats;
import agent.vpn.auth.status.VpnStatus;
import agent.vpn.portal.detection.PortalDetector;
import app.agent.platform.vpn.ResponseParser;
import app.config.policy.Callback;
import app.config.policy.ConfigKey;
import app.config.policy.AgentSettings;
import app.config.policy.NetworkRedirectState;
import app.config.policy.SystemEventType;
import app.network.ProtectionStatus;
import app.proxy.ProxySettings;
import app.service.EventBus;
import app.shared.status.StatusListener;

/**
 * The pause controller on Android: reads the network from Android's managers (through the
 * NetworkMonitor's Context) and moves the redirect state through resolveState.
 */
public class AndroidPauseController extends VpnPauseController {
    public final ConnectivityManager connectivityManager;
    public final WifiManager wifiManager;
    public final TelephonyManager telephonyManager;

    public AndroidPauseController(VpnConnectionChecker connectionHelper, AgentSettings preferenceStore,
                                  WifiInfoProvider wifiInfo, NetworkMonitor networkMonitor,
                                  NetworkInfoSource networkInfoSource, RoamingState roamingState,
                                  ResponseParser connectionModeProvider, PortalDetector portalDetector,
                                  SimInfo simInfo, SimListener simListener, TimeStats timeStats,
                                  EventBus eventBus, DozeController dozeController,
                                  MitmController mitmController, ProxySettings proxySettings, Session vpnPolicy,
                                  ManualModeController manualMode, TrialManager trialManager,
                                  Notifier notificationCenter, VpnStatus vpnStatus, MetricsLogger metricsLogger,
                                  ProtectionStatus protectionStatus, StatusListener protectedNetworkStore) {
        super(connectionHelper, preferenceStore, wifiInfo, networkMonitor, networkInfoSource, roamingState,
                connectionModeProvider, portalDetector, simInfo, simListener, timeStats, eventBus,
                dozeController, mitmController, proxySettings, vpnPolicy, manualMode, trialManager,
                notificationCenter, vpnStatus, metricsLogger, protectionStatus, protectedNetworkStore);
        // These fields are assigned after super returns, so any code the super constructor runs
        // sees all three managers as null.
        Context context = networkMonitor.context;
        this.connectivityManager = networkMonitor.connectivityManager;
        // WifiManager comes from the application context, while the telephony service comes from
        // the monitor's context as given.
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** Runs from the super constructor, so it reads only the fields VpnPauseController set. */
    @Override
    public void initServices() {
        // Bound to the network that is current at construction; in this class nothing else assigns
        // serviceHost.
        serviceHost = new MdnsRegistry(networkMonitor.context, networkInfoSource.getCurrentNetwork());
    }

    @Override
    public NetworkState toNetworkState(Object object) {
        // Any object other than an Intent gives a null intent; each call reads the managers anew,
        // so every evaluation gets a fresh snapshot.
        return new WifiNetworkState(object instanceof Intent ? (Intent) object : null,
                connectivityManager, wifiManager, telephonyManager);
    }

    /** The access point id is the BSSID's 48 bits. */
    @Override
    public void saveNetworkIdentity(String bssid, String ssid) {
        preferenceStore.putString(ConfigKey.BSSID, bssid);
        // Colons are stripped and the 12 hex digits parsed: 00:11:22:33:44:55 gives 0x001122334455
        // = 73588229205. The BSSID string is stored first, so it is already saved when a null or
        // non-hex value makes this line throw.
        preferenceStore.putLong(ConfigKey.NETWORK_ACCESS_POINT_ID, Long.parseLong(bssid.replace(":", ""), 16));
    }

    @Override
    public void onServiceStateChanged(int state) {
        LOGGER.debug("Service state {}", state);
    }

    @Override
    public void resumeService() {
        resolveState(NetworkRedirectState.STARTED);
    }

    @Override
    public void pauseService() {
        resolveState(NetworkRedirectState.STOPPED);
    }

    @Override
    public void pauseForApp(String application) {
        // Same effect as pauseService; only the warning that names the app differs.
        LOGGER.warn("Paused for app {}", application);
        resolveState(NetworkRedirectState.STOPPED);
    }

    /** STARTING, then the evaluation resumes or pauses. */
    @Override
    public void restartService(boolean dnsChange, boolean networkChange) {
        // Both flags are ignored. STARTING is set before the evaluation, so isConnected reports
        // false while the evaluation runs.
        resolveState(NetworkRedirectState.STARTING);
        evaluateConnectionChange(false, null, SystemEventType.SERVICE_CHANGE);
    }

    @Override
    public void updateNetworkState() {
        // Copies the monitor's current connection type into the proxy settings; nothing else is
        // refreshed.
        proxySettings.setActiveConnectionType(networkMonitor.activeConnectionType);
    }

    @Override
    public void setTarget(SystemEventType target) {
        // Runs a full evaluation with the given value as its event type, using the same false and
        // null arguments that start and restartService pass.
        evaluateConnectionChange(false, null, target);
    }

    @Override
    public Class<?> getServiceClass() {
        return VpnService.class;
    }

    @Override
    public boolean isConnected() {
        // STARTING and STOPPED both count as not connected.
        return trafficRedirectingState == NetworkRedirectState.STARTED;
    }

    @Override
    public void start() {
        // Refreshes the network monitor, with false, before the INITIALIZATION evaluation.
        networkMonitor.refresh(false);
        evaluateConnectionChange(false, null, SystemEventType.INITIALIZATION);
    }

    /** Answers whether an evaluation now would leave the service paused. */
    @Override
    public void requestCheck(Callback<Boolean> callback) {
        // The callback runs on the caller's thread before requestCheck returns, with UNKNOWN as
        // the event type.
        callback.callback(isApplicable(SystemEventType.UNKNOWN));
    }

    @Override
    public void stop() {
        resolveState(NetworkRedirectState.STOPPED);
    }

    /** Forgets the last connection, so the next evaluation treats it as new. */
    @Override
    public void clearState() {
        lastConnectionName = null;
        lastConnectionInfo = null;
    }
}
