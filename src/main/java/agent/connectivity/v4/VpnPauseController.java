/*
 * Decides whether the VPN service should be paused, resumed or paused for one app when
 * connectivity, settings, power, doze, captive-portal or pending state changes. Most setters and
 * callbacks lead to evaluateConnectionChange, which turns raw network info into a WifiNetworkState
 * through the subclass's toNetworkState and merges trial, enabled, hotspot, supplicant,
 * manual-mode, SIM and cellular checks into one pause flag. It keeps SSID and BSSID bookkeeping in
 * the settings store, then calls pauseForApp, resumeService or pauseService unless run as a dry
 * check. It also owns the redirect state that resolveState publishes, and a ConnectionTracker
 * whose stored network type triggers MITM session resets. initServices runs inside the base
 * constructor, before any subclass constructor body.
 */
package agent.connectivity.v4;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.telephony.TelephonyManager;

import com.mobophiles.agent.messaging.model.ConnectionType;
import com.mobophiles.common.config.GlobalConfig;
import com.mobophiles.common.config.MoboConfigInstance;
import com.mobophiles.common.config.SimRestrictionConfig;

import app.config.policy.BuildFlags;
import app.config.policy.Callback;
import app.config.policy.Charsets;
import app.config.policy.ConfigKey;
import app.config.policy.ConnectionTypeInfo;
import app.config.policy.AgentSettings;
import agent.common.Func;
import agent.common.HotspotStateEvent;
import app.config.policy.NetworkRedirectState;
import app.config.policy.PreferenceChangedEvent;
import app.config.policy.ProtectionMode;
import agent.common.RoamingState;
import app.config.policy.SystemEventType;
import app.config.policy.TaskScheduler;
import agent.common.TrialManager;
import app.config.policy.WifiSecurityType;
import app.config.policy.LoggerFactory;
import agent.connectivity.Session;
import agent.device.SimInfo;
import app.service.EventBus;
import app.shared.status.StatusListener;
import agent.device.WifiInfoProvider;
import agent.device.metrics.MetricsLogger;
import agent.network.mitm.MitmController;
import agent.network.mitm.MitmSession;
import agent.network.monitor.NetworkInfoSource;
import agent.network.monitor.NetworkMonitor;
import app.proxy.ProxySettings;
import agent.proxy.TimeStats;
import app.agent.text.utils.StringUtils;
import agent.vpn.auth.status.VpnStatus;
import app.agent.platform.vpn.ConnectionMode;
import app.agent.platform.vpn.ResponseParser;
import agent.vpn.policy.ConnectionPolicy;
import agent.vpn.policy.ProtectionModes;
import agent.vpn.portal.detection.PortalDetector;
import app.network.ProtectionStatus;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public abstract class VpnPauseController implements ProxyController {

    public static final Logger LOGGER =
            LoggerFactory.INSTANCE.loggerFactory.getLogger(VpnPauseController.class.getSimpleName());
    public final SimInfo simInfo;
    public final SimListener simRestrictionHandler;
    public final WifiInfoProvider wifiInfo;
    public final ProtectionStatus protectionStatus;
    public final VpnConnectionChecker connectionHelper;
    public final AgentSettings preferenceStore;
    /**
     * Set when the protected network id preference changes; makes the next connected evaluation
     * redo the local-services query even if the connection name is unchanged, and is reset there.
     */
    public boolean protectedNetworkChanged;
    public final VpnStatus vpnStatus;
    public final ResponseParser connectionModeProvider;

    public final TimeStats timeStats;
    public final MetricsLogger metricsLogger;
    public final RoamingState roamingState;
    public final StatusListener protectedNetworkStore;
    public final NetworkMonitor networkMonitor;
    public TrialManager trialManager;
    public EventBus eventBus;

    /**
     * Connection name (SSID or connection type name) for which the local-services query last ran;
     * null until the first query.
     */
    public String lastConnectionName = null;

    public final ConnectionTracker connectionTracker;

    public final Notifier notificationCenter;

    public final ProxySettings proxySettings;

    /**
     * Combined with foregroundService: doze blocks resume only while the service is not in the
     * foreground.
     */
    public boolean dozeMode = false;

    public final DozeController dozeController;

    public ServiceHost serviceHost;

    public ServiceCallback serviceCallback;

    /**
     * A true value blocks resume in evaluateConnectionChange, which reads it through
     * isPowerSaveMode.
     */
    public boolean powerSaveMode = false;

    public Session vpnPolicy;
    public ManualModeController manualMode;
    /**
     * Pending flag from setPending; null means it was never set. A true value sends evaluation
     * into the same hotspot branch as an enabled access point.
     */
    public Boolean connectionState;
    /**
     * Set by markSecureWifiConnected for insecure wifi; cleared on a new SSID, a fresh VPN drop,
     * no network or no wifi. While false, onResult starts the manual-mode disconnect timer.
     */
    public boolean wifiConnectedForSecure = false;

    /**
     * Latches the first VPN DISCONNECTED broadcast seen on an SSID so repeats on that SSID do not
     * count as a new drop; reset when the SSID changes.
     */
    public boolean vpnDisconnected = false;

    /**
     * Last level passed to adjustLevel, returned by getLevel.
     */
    public int serviceState;
    public boolean foregroundService;

    public final PortalDetector portalDetector;
    public final NetworkInfoSource networkInfoSource;

    /**
     * Tags added by notifyRestriction; the main UI counts as showing while any tag is present. The
     * synchronized wrapper makes each single add, remove or isEmpty call atomic.
     */
    public final Set<String> showingMainUiTags = Collections.synchronizedSet(new HashSet<>());

    /**
     * Changed only through resolveState, which publishes each change; starts at STOPPED.
     */
    public NetworkRedirectState trafficRedirectingState = NetworkRedirectState.STOPPED;
    public MitmController mitmController;

    public boolean captivePortal = false;
    public boolean connectionBlocked = false;
    /**
     * Start of the MCC/MNC retry window in milliseconds: 0 means no window has started, -1 means
     * retries ran out, which isMccMncUnavailable reports as a reason to pause while it stays -1.
     */
    public long mccMncRetryStart = 0L;

    /**
     * Connection identity from the previous connected evaluation or from switching ENABLED off;
     * used so notification 11 is shown only when the connection differs.
     */
    public ConnectionTypeInfo lastConnectionInfo = null;

    /**
     * Keys whose change re-evaluates the pause state; matched by exact string in onPreferenceChanged.
     */
    public Set<String> watchedPreferenceKeys = new HashSet<String>() {{
        // Double-brace initialization creates an anonymous HashSet subclass, which as an inner
        // class in an instance context keeps a reference to this controller.
        add("enabled");
        add("pref_license_active");
        add("pausingApp");
        add("optimization_level");
        add("wifi_privacy");
        add("blacklist_enabled");
        add("use_safe_dns");
        add("pref_allow_wifi_compression");
        add("vpn_revoked");
        add("forward_all_cellular_traffic");
        add("max_server_quota");
        add("server_region");
        add("protect_secure_wifis");
        add("wifi_loadbal_enabled");
        add("double_tap");
        add("sps_authz_token");
        add("protcted_network_id");
    }};
    
    /**
     * Stores the collaborators and builds a ConnectionTracker over the same settings store before
     * calling initServices, so a subclass override sees these fields set but its own fields not
     * yet initialized. Manual mode's supplier and the network listener are wired only after
     * initServices returns.
     */
    public VpnPauseController(VpnConnectionChecker connectionHelper,
                              AgentSettings preferenceStore,
                              WifiInfoProvider wifiInfo,
                              NetworkMonitor networkMonitor,
                              NetworkInfoSource networkInfoSource,
                              RoamingState roamingState,
                              ResponseParser connectionModeProvider,
                              PortalDetector portalDetector,
                              SimInfo simInfo,
                              SimListener simRestrictionHandler,
                              TimeStats timeStats,
                              EventBus eventBus,
                              DozeController dozeController,
                              MitmController mitmController,
                              ProxySettings proxySettings,
                              Session vpnPolicy,
                              ManualModeController manualMode,
                              TrialManager trialManager,
                              Notifier notificationCenter,
                              VpnStatus vpnStatus,
                              MetricsLogger metricsLogger,
                              ProtectionStatus protectionStatus,
                              StatusListener protectedNetworkStore) {
        this.connectionHelper = connectionHelper;
        this.preferenceStore = preferenceStore;
        this.wifiInfo = wifiInfo;
        this.networkMonitor = networkMonitor;
        this.networkInfoSource = networkInfoSource;
        this.roamingState = roamingState;
        this.connectionModeProvider = connectionModeProvider;
        this.portalDetector = portalDetector;
        this.simInfo = simInfo;
        this.simRestrictionHandler = simRestrictionHandler;
        this.timeStats = timeStats;
        this.eventBus = eventBus;
        this.dozeController = dozeController;
        this.connectionTracker = new ConnectionTracker(preferenceStore);
        this.mitmController = mitmController;
        this.proxySettings = proxySettings;
        this.vpnPolicy = vpnPolicy;
        this.manualMode = manualMode;
        this.trialManager = trialManager;
        this.notificationCenter = notificationCenter;
        this.vpnStatus = vpnStatus;
        this.metricsLogger = metricsLogger;
        this.protectionStatus = protectionStatus;
        this.protectedNetworkStore = protectedNetworkStore;
        initServices();
        // Gives manual mode a live view of trafficRedirectingState rather than a snapshot.
        manualMode.stateSupplier = new PauseStateSupplier(this);
        // The callback argument is ignored; any network-monitor notification clears the
        // excessive-restarts disable flag if it is set.
        networkMonitor.addListener(new Callback() {
            @Override
            public void callback(Object object) {
                if (preferenceStore.getBoolean(ConfigKey.DISABLED_EXCESSIVE_RESTARTS)) {
                    LOGGER.warn("Clearing {} for network change", "pref_disabled_excessive_restarts");
                    preferenceStore.putBoolean(ConfigKey.DISABLED_EXCESSIVE_RESTARTS, false);
                }
            }
        });
    }

    /**
     * Called from evaluateConnectionChange only when the BSSID differs from the stored one; there
     * bssid is non-null with at least 8 characters and ssid is non-null, empty when unknown.
     */
    public abstract void saveNetworkIdentity(String bssid, String ssid);

    /**
     * Hook run just before resumeService, and only when evaluation is not a dry check.
     */
    public void onResume() {
    }

    /**
     * Called by adjustLevel after serviceState is updated, also when the level did not change.
     */
    public abstract void onServiceStateChanged(int state);

    public abstract void resumeService();

    /**
     * Hook called by checkSimRestriction for each blank MCC/MNC entry while the retry window is
     * still open.
     */
    public void onRetryDelay() {
    }

    public abstract void restartService(boolean dnsChange, boolean networkChange);

    /**
     * Called when evaluation decides to pause and it is not a dry check; a pausing app takes the
     * pauseForApp path instead.
     */
    public abstract void pauseService();

    /**
     * Receives the non-null PAUSE_APP preference value; this path wins over every other pause or
     * resume decision while the service is enabled.
     */
    public abstract void pauseForApp(String application);

    /**
     * Hook called when evaluation decides to pause while the network state reports blocked.
     */
    public void onNetworkBlocked() {
    }

    /**
     * The result is cast to WifiNetworkState by evaluateConnectionChange and ConnectionTracker.
     * Every internal caller except onResult passes null.
     */
    public abstract NetworkState toNetworkState(Object object);

    public abstract void initServices();

    /**
     * Called once per non-trial-expired evaluation, after SSID/BSSID bookkeeping and the network
     * monitor refresh.
     */
    public abstract void updateNetworkState();


    /**
     * Leaving doze restarts the doze controller before re-evaluating; entering doze only
     * re-evaluates, and resume is then blocked unless the service is in the foreground.
     */
    @Override
    public void setDozeMode(boolean dozeMode) {
        this.dozeMode = dozeMode;
        if (!dozeMode) {
            dozeController.start(false, true);
        }
        evaluateConnectionChange(false, null, SystemEventType.DOZE_MODE_CHANGE);
    }

    @Override
    public void reset() {

    }

    @Override
    public void setForegroundService(boolean foregroundService) {
        this.foregroundService = foregroundService;
    }

    /**
     * Enabling restarts the service directly. Disabling only re-evaluates; when the ENABLED
     * preference already reads false, that evaluation calls none of pauseForApp, resumeService or
     * pauseService.
     */
    @Override
    public void setEnabledFlag(boolean enabled) {
        if (enabled) {
            restartService(true, false);
        } else {
            evaluateConnectionChange(false, null, SystemEventType.SERVICE_CHANGE);
        }
    }

    @Override
    public int getLevel() {
        return serviceState;
    }

    /**
     * Dry run returning whether evaluation would end paused. Preference writes, notifications,
     * event posts and timeStats updates inside the evaluation still happen; only the pause, resume
     * and pauseForApp calls are skipped.
     */
    @Override
    public boolean isApplicable(SystemEventType systemEventType) {
        return evaluateConnectionChange(true, null, systemEventType);
    }

    @Override
    public void setPowerSaveMode(boolean powerSaveMode) {
        this.powerSaveMode = powerSaveMode;
        evaluateConnectionChange(false, null, SystemEventType.POWER_SAVE_MODE_CHANGE);
    }

    /**
     * STARTING while already STARTED, or any repeat of the current state, returns the current
     * state with no event. Otherwise the state is stored, posted, passed to timeStats, and metric
     * code 9 is logged for STARTED or 8 for STOPPED; other states log no metric. Example: STARTED
     * then STARTING returns STARTED silently; STOPPED then STARTING publishes STARTING.
     */
    @Override
    public NetworkRedirectState resolveState(NetworkRedirectState state) {
        if (state == NetworkRedirectState.STARTING && trafficRedirectingState == NetworkRedirectState.STARTED
                || trafficRedirectingState == state) {
            return trafficRedirectingState;
        }

        trafficRedirectingState = state;
        this.eventBus.post(state);
        this.timeStats.onRedirectStateChanged(trafficRedirectingState);
        LOGGER.warn("NetworkTrafficRedirectingState: {}", trafficRedirectingState);

        long now = System.currentTimeMillis();

        if (trafficRedirectingState == NetworkRedirectState.STARTED) {
            this.metricsLogger.log(now, 9);
        } else if (trafficRedirectingState == NetworkRedirectState.STOPPED) {
            this.metricsLogger.log(now, 8);
        }

        return trafficRedirectingState;
    }

    /**
     * The verbose flag is passed on as restartService's networkChange argument.
     */
    @Override
    public void setTrafficRedirect(boolean redirecting, boolean verbose) {
        if (redirecting) {
            restartService(true, verbose);
        } else {
            evaluateConnectionChange(false, null, SystemEventType.SERVICE_CHANGE);
        }
    }

    /**
     * The evaluation runs before the MITM flag is written and may itself clear that flag through
     * onConnectionEvaluated on a network type change, so the assignment afterwards decides the
     * final value. In VPN connection mode a true captivePortal blocks resume.
     */
    @Override
    public void setCaptivePortal(boolean captivePortal) {
        this.captivePortal = captivePortal;
        evaluateConnectionChange(false, null, captivePortal ?
                SystemEventType.CAPTIVE_PORTAL_CAPTIVE : SystemEventType.CAPTIVE_PORTAL_LOGGED_IN);
        if (captivePortal) {
            mitmController.captivePortal = true;
        } else {
            mitmController.captivePortal = false;
        }
    }


    @Override
    public void setListener(ServiceCallback listener) {
        this.serviceCallback = listener;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    /**
     * Requires serviceHost to be set and to be an MdnsRegistry, since it is cast without a check.
     * Example: scanCount 0, 1 or 2 schedules one LocalServicesTask with 0L for both timing
     * arguments; 3 or more returns at once.
     */
    public void runLocalServicesQuery(int scanCount,
                               String[] serviceNames,
                               String serviceType,
                               String serviceDomain,
                               String txtKey,
                               Callback<String> callback) {
        BuildFlags.check(serviceHost != null);
        // scanCount counts attempts already made; from the third on, the query stops.
        if (scanCount >= 3) {
            LOGGER.warn("localServices: finished retries");
            return;
        }

        MdnsRegistry mdnsRegistry = (MdnsRegistry) serviceHost;
        TaskScheduler.INSTANCE.schedule(new LocalServicesTask(mdnsRegistry,
                serviceNames,
                serviceType,
                serviceDomain,
                txtKey,
                callback), 0L, 0L);
    }



    /**
     * The event type is ignored; only the flag is set.
     */
    public void markSecureWifiConnected(SystemEventType systemEventType) {
        this.wifiConnectedForSecure = true;
    }

    /**
     * Called when the connection name changes during evaluation and when an evaluation ends paused
     * on a protected network.
     */
    public final void clearPauseOnStartup() {
        LOGGER.warn("clearing pref PAUSE_ON_STARTUP");
        this.preferenceStore.remove(ConfigKey.PAUSE_ON_STARTUP);
    }

    /**
     * In this base version the arguments are not read; the temporary per-SSID SWF disable is
     * cleared whenever the current network reports active.
     */
    public void updateSwfDisabledForSsid(NetworkState networkState,
                                    boolean ssidChanged) {
        if (networkInfoSource.getCurrentNetwork().isActive()) {
            preferenceStore.putBoolean(ConfigKey.SWF_TEMPORARILY_DISABLED_FOR_SSID, false);
        }
    }

    /**
     * Evaluates the current connection and decides whether the service should be paused.
     * With {@code checkOnly} set, nothing is paused, resumed or restarted.
     */
    public final boolean evaluateConnectionChange(boolean checkOnly, Object networkInfo, SystemEventType systemEventType) {
        // Stored on the tracker first so hasValidNetwork, checkNetworkTypeChanged and
        // onConnectionEvaluated all read this evaluation's state.
        NetworkState networkState = toNetworkState(networkInfo);
        connectionTracker.connectionInfo = networkState;

        // Only for broadcast-backed, non-VPN states: seeds LAST_NETWORK_TYPE on the first
        // connection so that one does not count as a change, and writes -1 on disconnect so the
        // next connection is reported as a type change below.
        if (connectionTracker.hasValidNetwork()) {
            WifiNetworkState trackedState = (WifiNetworkState) networkState;
            if (trackedState.isConnected()) {
                if (!connectionTracker.preferences.contains(ConfigKey.LAST_NETWORK_TYPE, false)) {
                    connectionTracker.saveNetworkType(trackedState.getNetworkType());
                    LOGGER.warn("Initialized network type {}", connectionTracker.getLastNetworkType());
                }
            } else {
                LOGGER.warn("Disconnected from network type {}", connectionTracker.getLastNetworkType());
                connectionTracker.saveNetworkType(-1);
            }
        }

        SystemEventType licensesChange = SystemEventType.LICENSES_CHANGE;

        LOGGER.warn("Connection change, service manager state: {} for {}", networkState, systemEventType);
        // Read once and reused for the wifi, hotspot and cellular checks of this evaluation.
        final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();

        systemEventType.equals(licensesChange);

        boolean shouldPause;
        // An expired trial skips everything in the else block, including SSID/BSSID bookkeeping,
        // SIM checks and the local-services query, and forces shouldPause.
        if (trialManager.isTrialExpired()) {
            LOGGER.warn("Trial: pausing due to passing trial end date");
            shouldPause = true;
        } else {
            WifiNetworkState wifiState = (WifiNetworkState) networkState;
            ConnectionTypeInfo connectionTypeInfo = null;
            // Builds the identity of a connected state: wifi uses the current SSID, other types
            // use the connection type name, and a null SSID also falls back to the type name.
            // Security is always NOT_APPLICABLE here.
            if (wifiState.isConnected()) {
                ConnectionType connectionType = wifiState.getConnectionType();
                WifiSecurityType security = WifiSecurityType.NOT_APPLICABLE;
                String ssid;
                if (wifiState.getConnectionType() == ConnectionType.WIFI) {
                    ssid = wifiInfo.getSsid();
                } else {
                    ssid = wifiState.getConnectionType().name();
                }
                connectionTypeInfo = new ConnectionTypeInfo(connectionType, null, security);
                if (ssid == null) {
                    connectionTypeInfo.ssid = connectionType.name();
                } else {
                    connectionTypeInfo.ssid = ssid;
                }
            }

            if (wifiState.isWifiConnected()) {
                this.timeStats.onWifiConnected(wifiInfo.getSsid());
            } else {
                this.timeStats.onDisconnected(System.currentTimeMillis());
            }
            boolean isRoaming = false;

            // Roaming if NetworkInfo reports it; the TelephonyManager is asked only when
            // NetworkInfo is null or not roaming.
            NetworkInfo currentNetworkInfo = wifiState.networkInfo;
            if (currentNetworkInfo != null && currentNetworkInfo.isRoaming()) {
                isRoaming = true;
            } else {
                TelephonyManager telephonyManager = wifiState.telephonyManager;
                if (telephonyManager != null && telephonyManager.isNetworkRoaming()) {
                    isRoaming = true;
                }
            }

            roamingState.setRoaming(isRoaming);

            boolean serviceManagerState;
            // serviceManagerState true means the connection itself asks for a pause. With ENABLED
            // off it stays false and only the notification is handled.
            if (preferenceStore.getBoolean(ConfigKey.ENABLED)) {
                // Cancels notification 11, which the disabled branch below may show.
                notificationCenter.cancel(11);

                // No network at all: forget the stored SSID and the secure-wifi mark, and ask for
                // a pause.
                if (!wifiState.hasNetwork()) {
                    LOGGER.warn("No network, pausing vpn");
                    preferenceStore.putString(ConfigKey.SSID, null);
                    wifiConnectedForSecure = false;

                    serviceManagerState = true;
                } else {
                    Integer networkType = wifiState.getNetworkType();
                    NetworkInfo componentNetworkInfo = wifiState.networkInfo;
                    String typeName = componentNetworkInfo == null ? ConnectionType.NONE.name() : componentNetworkInfo.getTypeName();

                    LOGGER.warn("networkInfo type: {} type name: {}", networkType, typeName);

                    boolean isAccessPointEnabled;
                    // Reads the access point state by reflection; any exception, including a null
                    // method, a null manager or a null result failing to unbox, counts as access
                    // point off.
                    try {
                        isAccessPointEnabled = (Boolean) wifiState.isWifiApEnabledMethod.invoke(wifiState.wifiManager);
                    } catch (Exception e) {
                        WifiNetworkState.LOGGER.warn("Can't get wifi ap state", e);
                        isAccessPointEnabled = false;
                    }

                    Boolean apState = connectionState;
                    boolean enableHotspot;
                    boolean clearSsid;
                    // The non-hotspot branch needs the pending flag to be null or false and the
                    // access point off; a true pending flag alone is enough for the hotspot
                    // branch.
                    if ((apState == null || !apState) && !isAccessPointEnabled) {

                        if (wifiState.isWifiConnected()) {
                            // Entered unless the supplicant is UNINITIALIZED on a blocked network,
                            // which asks for a pause directly. An incomplete supplicant clears the
                            // SSID; a COMPLETED one asks for a pause only when global config
                            // disallows wifi.
                            if (wifiState.supplicantState != SupplicantState.UNINITIALIZED || !wifiState.isBlocked()) {
                                if (wifiState.supplicantState != SupplicantState.COMPLETED) {
                                    serviceManagerState = false;
                                    clearSsid = true;
                                } else {
                                    onWifiStateChanged(systemEventType);

                                    if (globalConfig.isWifiAllowed()) {
                                        serviceManagerState = false;
                                    } else {
                                        LOGGER.warn("Wifi not allowed, pausing vpn");
                                        serviceManagerState = true;
                                    }
                                    clearSsid = false;
                                }
                            } else {
                                serviceManagerState = true;
                                clearSsid = false;
                            }
                        } else {

                            preferenceStore.putString(ConfigKey.SSID, null);

                            wifiConnectedForSecure = false;
                            serviceManagerState = false;
                            clearSsid = true;
                        }
                        enableHotspot = false;
                    } else {
                        // Hotspot on: pause unless global config allows the VPN during hotspot and
                        // isHotspotAllowed, which is true in this base class.
                        serviceManagerState = true;
                        if (!globalConfig.getVpn().isDisableWhileHotspot()
                                && isHotspotAllowed())
                            serviceManagerState = false;

                        if (serviceManagerState) {
                            LOGGER.warn("Hotspot on, {} vpn WIFI_AP_CHANGE AP state: {} wifiManager.isWifiAP state: {}",
                                    serviceManagerState ? "pausing" : "keeping", connectionState, isAccessPointEnabled);
                        }
                        enableHotspot = true;
                        clearSsid = false;
                    }

                    // Posted on every enabled evaluation that has a network, true only from the
                    // hotspot branch.
                    this.eventBus.post(new HotspotStateEvent(enableHotspot));
                    // Each clearSsid path replaces the earlier decision with the blocked flag.
                    // Example: wifi still associating on a blocked network gives false above, then
                    // true here.
                    if (clearSsid) {
                        preferenceStore.putString(ConfigKey.SSID, null);
                        serviceManagerState = wifiState.isBlocked();
                    }
                }
            } else {
                // Disabled: shows notification 11 only when config enables it for this connection
                // type and the connection differs from lastConnectionInfo, so repeated evaluations
                // on one connection do not show it again.
                if (connectionTypeInfo != null
                        && MoboConfigInstance.get().getGlobal().getToggleEnabledUIConfig().isNotifyOnDisable(connectionTypeInfo.connectionType)) {
                    if (lastConnectionInfo == null || !lastConnectionInfo.equals(connectionTypeInfo)) {
                        notificationCenter.show(11);
                    }
                } else {
                    notificationCenter.cancel(11);
                }
                serviceManagerState = false;
            }

            // Updated for every connected evaluation, whether the service is enabled or not.
            if (connectionTypeInfo != null) {
                lastConnectionInfo = connectionTypeInfo;

                if (!BuildFlags.isLocalServicesDisabled()) {
                    if (protectedNetworkChanged || !Charsets.areEqual(
                            lastConnectionName, connectionTypeInfo.ssid, false)) {

                        // Both fields are updated before the clear below because the clear
                        // re-enters evaluateConnectionChange through matches; the nested run sees
                        // the same name and skips this block instead of recursing again.
                        protectedNetworkChanged = false;
                        lastConnectionName = connectionTypeInfo.ssid;

                        updateProtectedNetworkId(null, null);

                        clearPauseOnStartup();

                        boolean isWifiConnection =
                                connectionTypeInfo.connectionType != null
                                        && ConnectionType.WIFI == connectionTypeInfo.connectionType;
                        if (!isWifiConnection) {
                            LOGGER.warn("localServices: skipping TXT Record query, non wifi connection={}",
                                    lastConnectionName);
                        } else {
                            // Runs the scanner inline when BuildFlags reports a background thread,
                            // otherwise schedules it with 0L for both timing arguments.
                            Runnable task = new ServiceScanner(this, connectionTypeInfo);
                            if (BuildFlags.isBackgroundThread()) {
                                task.run();
                            } else {
                                TaskScheduler.INSTANCE.schedule(task, 0L, 0L);
                            }
                        }
                    } else {
                        LOGGER.warn("localServices: skipping TXT Record query, already performed for connection={}",
                                lastConnectionName);
                    }
                }
            }

            LOGGER.warn("wifi: isWifiConnectedForSecure={} connected={} suppState={}",
                    wifiConnectedForSecure, wifiState.isWifiConnected(), wifiState.getSupplicantState());
            LOGGER.warn("wifiEnabled? {}, suppState: {} ", wifiState.isWifiEnabled(), wifiState.getSupplicantState());

            boolean connectionChanged;
            String prefSsid = preferenceStore.getString(ConfigKey.SSID);
            if (prefSsid == null) {
                prefSsid = "";
            }
            String ssid = wifiInfo.getSsid();
            if (ssid == null) {
                ssid = "";
            }
            // While wifi is only associated, or on mobile with a network, the stored SSID is
            // cleared, so the next completed wifi compares against an empty stored value and
            // counts as a new SSID.
            if ((wifiState.isWifiEnabled() && wifiState.supplicantState == SupplicantState.ASSOCIATED)
                    || (wifiState.getNetworkType() == ConnectivityManager.TYPE_MOBILE && wifiState.hasNetwork())) {
                if (!prefSsid.isEmpty() || !ssid.equals(prefSsid)) {
                    LOGGER.warn("Clearing SSID");
                }
                preferenceStore.putString(ConfigKey.SSID, null);
            }

            // BSSID is tracked only for a fully connected wifi network; in any other state the
            // stored BSSID is cleared and the access point id set to 0.
            String bssid = null;
            if (wifiState.isWifiConnected() && wifiState.isConnected() && wifiState.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
                bssid = wifiInfo.getBssid();
                String currentBssid = bssid == null ? "" : bssid;
                String prefBssid = preferenceStore.getString(ConfigKey.BSSID);
                if (prefBssid == null) {
                    prefBssid = "";
                }
                // Case-insensitive comparison with the stored BSSID. A null or
                // shorter-than-8-character BSSID clears the stored identity and reports no change,
                // so saveNetworkIdentity never sees it.
                connectionChanged = !currentBssid.equalsIgnoreCase(prefBssid);
                if (bssid == null || bssid.length() < 8) {
                    LOGGER.error("Invalid bssid={}, ssid={}", bssid, ssid);

                    preferenceStore.putString(ConfigKey.BSSID, null);
                    preferenceStore.putLong(ConfigKey.NETWORK_ACCESS_POINT_ID, 0L);
                    connectionChanged = false;
                }
            } else {

                preferenceStore.putString(ConfigKey.BSSID, null);

                preferenceStore.putLong(ConfigKey.NETWORK_ACCESS_POINT_ID, 0L);
                connectionChanged = false;
            }

            if (connectionChanged) {
                saveNetworkIdentity(bssid, ssid);
                LOGGER.warn("New bssid={}, networkAccessPointID={}", preferenceStore.getString(ConfigKey.BSSID),
                        preferenceStore.getLong(ConfigKey.NETWORK_ACCESS_POINT_ID));
            }
            // Read after the clears above, so a clear in this evaluation makes any non-empty
            // current SSID count as changed.
            String storedSsid = preferenceStore.getString(ConfigKey.SSID);

            if (storedSsid == null) {
                storedSsid = "";
            }

            // Case-insensitive; example: stored "" with current "Net" gives true, stored "net"
            // with current "Net" gives false.
            boolean ssidChanged = !ssid.equalsIgnoreCase(storedSsid);

            boolean isWifiInsecure = false;
            // Only for a completed, connected wifi network: detect a new SSID or the first
            // VPN-down broadcast on this SSID, and compute whether to warn about insecure wifi.
            if (wifiState.isWifiEnabled() && wifiState.supplicantState == SupplicantState.COMPLETED
                    && wifiState.getNetworkType() == ConnectivityManager.TYPE_WIFI
                    && wifiState.isConnected()) {

                boolean disconnected = false;
                // Reads the networkInfo extra of the broadcast that triggered this state; a VPN
                // network in DISCONNECTED state counts as the VPN going down.
                Intent intent = wifiState.intent;
                if (intent != null) {
                    NetworkInfo info = intent.getParcelableExtra("networkInfo");
                    boolean vpnDown = false;
                    if (info != null) {
                        if (info.getType() == ConnectivityManager.TYPE_VPN
                                && info.getState() == NetworkInfo.State.DISCONNECTED) {
                            vpnDown = true;
                        }
                    }

                    if (vpnDown) {
                        LOGGER.warn("Vpn disconnected");
                        if (!vpnDisconnected) {
                            disconnected = true;
                            vpnDisconnected = true;
                        } else {
                            disconnected = false;
                        }
                    }
                }
                if (ssidChanged) {
                    LOGGER.warn("New SSID={}, previous SSID={}", ssid, preferenceStore.getString(ConfigKey.SSID));

                    vpnDisconnected = false;
                }
                // A new SSID or a fresh VPN drop resets the secure-wifi mark and the security
                // dialog flag and stores the SSID, so the next evaluation on the same SSID sees no
                // change.
                if (ssidChanged || disconnected) {
                    wifiConnectedForSecure = false;

                    preferenceStore.putBoolean(ConfigKey.SECURITY_DIALOG_SHOWN, false);
                    preferenceStore.putString(ConfigKey.SSID, ssid);
                }

                // No warning while the network monitor reports a captive network.
                isWifiInsecure = wifiInfo.shouldWarn(ssid) && !networkMonitor.captive;
                LOGGER.warn("wifi state: ssid={} ssidChanged={} shouldWarn={}/{} iscaptive={}",
                        ssid, ssidChanged, isWifiInsecure, wifiInfo.shouldWarn(ssid), networkMonitor.captive);
            }

            networkMonitor.refresh(true);

            updateSwfDisabledForSsid(wifiState, ssidChanged);
            updateNetworkState();


            // Insecure wifi is not marked for VPN establishment, license changes or service state
            // updates, so these events leave wifiConnectedForSecure unchanged.
            if (isWifiInsecure) {
                if (systemEventType != SystemEventType.ESTABLISHING_VPN
                        && systemEventType != licensesChange && systemEventType != SystemEventType.SERVICE_STATE_UPDATE) {
                    markSecureWifiConnected(systemEventType);
                }
            }

            // Pause reasons are checked in order: connection result adjusted for manual mode, then
            // SIM restriction, then cellular policy. Each later check runs only while nothing has
            // asked for a pause yet, so checkSimRestriction's handler calls and retry window
            // updates happen only in that case.
            shouldPause = adjustPauseForVpnMode(serviceManagerState, ssid);

            if (!shouldPause) {
                shouldPause = checkSimRestriction();
            }
            if (!shouldPause) {
                boolean isCellularBlocked = false;
                // Uses the network source's current connection type, not the type in wifiState.
                if (!globalConfig.isCellularAllowed()
                        && networkInfoSource.getCurrentNetwork().connectionType != ConnectionType.WIFI) {
                    LOGGER.warn("Cellular not allowed, pausing");
                    isCellularBlocked = true;
                }
                if (isCellularBlocked) {
                    shouldPause = true;
                }
            }

            // onNetworkBlocked fires only when a pause is decided on a network the state reports
            // as blocked.
            if (shouldPause && wifiState.isBlocked()) {
                NetworkInfo connNetworkInfo = wifiState.networkInfo;
                LOGGER.error("{} NETWORK BLOCKED", connNetworkInfo == null ? ConnectionType.NONE.name() : connNetworkInfo.getTypeName());
                onNetworkBlocked();
            }
            LOGGER.warn("shouldPause: {}", shouldPause);
        }

        // Also stores the current type, and runs even when the trial has expired.
        // Again, since a nested evaluation through matches() may have replaced it.
        connectionTracker.connectionInfo = networkState;
        // A type change resets MITM session tracking through onConnectionEvaluated, also when the
        // trial has expired.
        if (connectionTracker.checkNetworkTypeChanged()) {
            onConnectionEvaluated();
        }
        // Starts true and only the resume path sets it false, so a disabled service, a pausing app
        // and every pause path return true.
        boolean paused = true;

        if (this.preferenceStore.getBoolean(ConfigKey.ENABLED)) {
            String pausedApp = this.preferenceStore.getString(ConfigKey.PAUSE_APP);

            // A pausing app takes precedence and skips the resume checks entirely.
            if (pausedApp != null) {
                LOGGER.debug("setPausingState: pausingApp=" + pausedApp);

                if (!checkOnly) {
                    pauseForApp(pausedApp);
                }
            } else {

                boolean shouldShowCaptivePortal = false;
                boolean isServicePaused = false;
                boolean isVpnRevoked = false;
                boolean resume = false;

                // Resume needs power save off, no doze unless in the foreground, no pause reason,
                // no captive portal in VPN mode, the service not paused per the helper, the VPN
                // not revoked, auth providers registered and no protected network. Checks stop at
                // the first failure, so the flags logged below stay false for steps never reached.
                if (!isPowerSaveMode()
                        && !(this.dozeMode && !this.foregroundService)
                        && !shouldPause) {

                    if (connectionModeProvider.getMode() == ConnectionMode.VPN) {
                        LOGGER.warn("Pausing for CP: " + this.captivePortal);
                        shouldShowCaptivePortal = this.captivePortal;
                    }
                    if (!shouldShowCaptivePortal) {
                        isServicePaused = this.connectionHelper.isServicePaused(true);
                        if (!isServicePaused) {
                            isVpnRevoked = this.preferenceStore.getBoolean(ConfigKey.VPN_REVOKED);
                            resume = !isVpnRevoked
                                    && this.vpnStatus.areAuthProvidersRegistered()
                                    && !this.protectionStatus.hasProtectedNetwork();
                        }
                    }
                }

                if (resume) {
                    LOGGER.debug("setPausingState: RESUME");
                    if (!checkOnly) {
                        onResume();
                        resumeService();
                    }
                    paused = false;
                } else {
                    LOGGER.warn("setPausingState: PAUSE: powerSaveMode={} dozeMode={} foregroundService={} pauseForConnectionState={} pauseForCaptivePortal={} isServicePaused={} isVpnRevoked={} authProvidersRegistered={} networkProtected={}",
                            this.powerSaveMode,
                            this.dozeMode,
                            this.foregroundService,
                            shouldPause,
                            shouldShowCaptivePortal,
                            isServicePaused,
                            isVpnRevoked,
                            vpnStatus.areAuthProvidersRegistered(),
                            protectionStatus.hasProtectedNetwork());

                    if (!checkOnly) {
                        pauseService();
                    }
                }
            }
        } else {
            LOGGER.warn("ENABLED false, pause");
        }
        // Any paused result, including dry checks and a disabled service, clears PAUSE_ON_STARTUP
        // while a protected network exists.
        if (paused && protectionStatus.hasProtectedNetwork()) {
            clearPauseOnStartup();
        }
        return paused;
    }

    /**
     * The -1 is written by checkSimRestriction once retries run out; while it stays, every SIM
     * check reports a pause before reading the config.
     */
    public boolean isMccMncUnavailable() {
        if (this.mccMncRetryStart == -1L) {
            LOGGER.warn("Can't get MCC MNC, pausing");
            return true;
        }
        return false;
    }

    /**
     * An empty id clears the protected network. A non-empty id is applied only when it equals the
     * stored PROTECTED_NETWORK_ID preference; otherwise nothing changes and no evaluation runs.
     * Any change runs a full evaluation through matches.
     */
    public final void updateProtectedNetworkId(String protectedNetworkId, String localServiceConnectionName) {
        boolean updated = false;
        if (StringUtils.isEmpty(protectedNetworkId)) {
            LOGGER.warn("localServices: clearing protected network ID");
            protectedNetworkStore.setProtectedNetworkId(null);
            updated = true;
        } else {
            String existingProtectedNetworkId = preferenceStore.getString(ConfigKey.PROTECTED_NETWORK_ID);
            LOGGER.debug("localServices: protectedNetworkId: {} txtValue: {}",
                    existingProtectedNetworkId,
                    protectedNetworkId);

            if (Charsets.isNotEmpty(existingProtectedNetworkId)
                    && existingProtectedNetworkId.equals(protectedNetworkId)) {

                LOGGER.warn("localServices: setting protected network ID");
                protectedNetworkStore.setProtectedNetworkId(protectedNetworkId);
                updated = true;
            }
        }

        if (updated) {
            matches(SystemEventType.SETTINGS_CHANGE);
        }
    }

    public boolean isPowerSaveMode() {
        return powerSaveMode;
    }

    @Override
    public NetworkRedirectState getNetworkState() {
        return trafficRedirectingState;
    }

    @Override
    public boolean isShowingMainUI() {
        // The main UI counts as showing while any tag registered through notifyRestriction is
        // present.
        boolean showing = !showingMainUiTags.isEmpty();
        LOGGER.info("isShowingMainUI: {}", showing);
        return showing;
    }

    @Override
    public boolean isConnectionBlocked() {
        return connectionBlocked;
    }


    @Override
    public boolean isCaptivePortal() {
        return captivePortal;
    }


    @Override
    public void setConnectionBlocked(boolean connectionBlocked) {
        this.connectionBlocked = connectionBlocked;
    }

    /**
     * For wifi, starts an unsecured-session record only when Secure Wifi mode is inactive, the
     * network is not captive, wifiInfo reports a new session for the SSID and the current
     * network's connection policy uses SSL; the policy is built only after the other checks pass.
     * A null SSID is passed on as empty.
     */
    @Override
    public void setConnectionType(ConnectionType connectionType) {
        String ssid = wifiInfo.getSsid();
        if (ssid == null) {
            ssid = "";
        }

        boolean updateSSID = false;
        if (connectionType == ConnectionType.WIFI) {
            boolean isSecureWifiSession = ProtectionModes.isActive(preferenceStore,
                    ProtectionMode.SECUREWIFI);

            if (!isSecureWifiSession
                    && !networkMonitor.captive && wifiInfo.isNewSession(ssid)
                    && ConnectionPolicy.forConnection(networkInfoSource, preferenceStore,
                    roamingState, networkInfoSource.getCurrentNetwork().isActive())
                    .isUseSSL()) {

                updateSSID = true;
                LOGGER.warn("New UnSecured Session SSID={}", ssid);
            }
        }

        if (updateSSID) {
            wifiInfo.startUnsecuredSession(ssid);
        }
    }

    /**
     * Base answer; the hotspot branch then pauses only when global config disables the VPN during
     * hotspot.
     */
    public boolean isHotspotAllowed() {
        return true;
    }

    /**
     * Evaluates only on a real change: null, or a value different from the stored one, since the
     * test parses as (!stored) == value. Example: stored true, value false gives true, so it
     * stores and evaluates; stored true, value true does nothing.
     */
    @Override
    public void setPending(boolean value) {
        if (connectionState == null || !connectionState.booleanValue() == value) {
            connectionState = value;
            evaluateConnectionChange(false, null, SystemEventType.CONNECTION_CHANGE);
        }
    }

    /**
     * Refreshes the monitor and passes its active type to proxy settings before evaluating with
     * the real network info, the only internal path that passes non-null info to toNetworkState.
     * If no insecure wifi is marked afterwards, manual mode records a disconnect time, but only
     * while its stored time is 0.
     */
    @Override
    public void onResult(Object networkInfo) {
        networkMonitor.refresh(false);

        proxySettings.setActiveConnectionType(networkMonitor.activeConnectionType);

        evaluateConnectionChange(false, networkInfo, SystemEventType.CONNECTION_CHANGE);

        if (!wifiConnectedForSecure) {
            ManualModeController controller = manualMode;
            ManualModeController.LOGGER.warn("ManualMode: disconnect");
            if (controller.isEnabled() && controller.settings.getDisconnectTime() == 0L) {
                ManualModeController.LOGGER.debug("ManualMode: disconnect set disconnect time to : {}",
                        System.currentTimeMillis());
                controller.settings.setDisconnectTime(System.currentTimeMillis());
            }
        }
    }

    @Override
    public void onError(Object object) {

    }

    /**
     * Full evaluation, not a dry check; updateProtectedNetworkId also uses it, so it is reachable
     * from inside evaluateConnectionChange.
     */
    @Override
    public boolean matches(SystemEventType systemEventType) {
        return evaluateConnectionChange(false, null, systemEventType);
    }


    /**
     * Tags are set entries, so several adds of one tag are undone by a single remove.
     */
    @Override
    public void notifyRestriction(String restriction, boolean set) {
        if (set) {
            this.showingMainUiTags.add(restriction);
        } else {
            this.showingMainUiTags.remove(restriction);
        }

        LOGGER.info("setShowingMainUI: {}/{}", restriction, set);
    }

    /**
     * Resets MITM tracking after a network type change: clears the captive flag and records
     * whether the active type is wifi. Off wifi it stamps the disconnection time; on a different
     * SSID, including a null current SSID, it empties the session SSID and revokes MITM
     * permission; on the same SSID it does so only when the last disconnection is older than the
     * configured threshold.
     */
    private void onConnectionEvaluated() {

        ConnectionType connectionType = networkMonitor.activeConnectionType;
        String ssid = wifiInfo.getSsid();
        WifiNetworkState wifiNetworkState = (WifiNetworkState) connectionTracker.connectionInfo;
        LOGGER.warn("onConnectionEvaluated: active={} curSsid={} suppState={}",
                connectionType, ssid, wifiNetworkState.getSupplicantState());

        final MitmController controller = mitmController;
        // Cleared on every network type change, independent of setCaptivePortal.
        controller.captivePortal = false;
        controller.wifiConnected = connectionType.equals(ConnectionType.WIFI);

        final MitmSession session = controller.session;
        if (!connectionType.equals(ConnectionType.WIFI)) {
            MitmSession.LOGGER.warn("MITM connectionType!=WIFI, set disconnectionTime");
            session.disconnectionTime = System.currentTimeMillis();
        } else if (!session.ssid.equals(ssid)) {
            MitmSession.LOGGER.warn("MITM connecting to new wifi, reset ssid and isMITMAllowed");
            session.ssid = "";
            session.mitmAllowed = false;
        } else if (session.disconnectionTime != null && (System.currentTimeMillis() - session.disconnectionTime) > MoboConfigInstance.get().getGlobal().getSecondsBeforeNewWifiSession() * 1000L) {
            MitmSession.LOGGER.warn("MITM connecting to same wifi but outside of threshold");
            session.mitmAllowed = false;
            session.ssid = "";
        } else {
            MitmSession.LOGGER.warn("MITM connecting to same wifi but within threshold");
        }

        // Cleared last, after the session fields are settled.
        controller.pendingEvaluation = false;
    }

    /**
     * Logs a changed level, with a stack trace when debug is on in settings or the build; then
     * stores the level and calls onServiceStateChanged even when it is unchanged, and returns it.
     */
    @Override
    public int adjustLevel(int state) {
        if (state != serviceState) {
            if (!preferenceStore.isDebugEnabled() && !BuildFlags.DEBUG) {
                LOGGER.warn("Service state change: {} to {}", serviceState, state);
            } else {
                LOGGER.warn("Service state change: " + serviceState + " to " + state, new Exception());
            }
        } else {
            LOGGER.debug("Service state change: {} to {}", serviceState, state);
        }
        serviceState = state;
        onServiceStateChanged(state);

        return state;
    }

    /**
     * Manual mode may change the pause decision only when the session policy is not always-on,
     * enforced or restricted and the monitor reports connected wifi; otherwise the input comes
     * back unchanged.
     */
    public boolean adjustPauseForVpnMode(boolean pause, String ssid) {
        if (!(vpnPolicy.isAlwaysOn() || vpnPolicy.isEnforced() || vpnPolicy.isRestricted())
                && networkMonitor.activeConnectionType.equals(ConnectionType.WIFI) && networkMonitor.isConnected()) {
            return manualMode.adjustPause(pause, ssid);
        }
        return pause;
    }

    @Override
    public Func<Void, NetworkRedirectState> getPollCallback() {
        // Returns a new supplier on each call; all of them read the same live field.
        return new PauseStateSupplier(this);
    }

    /**
     * Returns true to pause. With a SIM restriction configured, each allowed MCC/MNC entry is
     * checked against the current one, while blank entries with delay-on-error instead open or
     * continue a retry window. The handler is told restricted when every entry is disallowed or
     * retries run out, and cleared otherwise.
     */
    public boolean checkSimRestriction() {
        if (isMccMncUnavailable()) {
            return true;
        }

        SimRestrictionConfig simRestrictionConfig = MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();
        boolean blocked = false;
        if (simRestrictionConfig != null && simRestrictionConfig.hasRestriction()) {
            List<String> mccMncAllowed = simInfo.getMccMncList();
            String currentMccMnc = simInfo.getCurrentMccMnc();

            boolean handled;
            if (mccMncAllowed != null && !mccMncAllowed.isEmpty()) {
                int restrictedCount = 0;
                boolean retriesExhausted = false;
                for (String mccMnc : mccMncAllowed) {
                    if (!mccMnc.trim().isEmpty() || !simRestrictionConfig.isDelayStartOnError()) {
                        if (!simRestrictionConfig.isAllowed(mccMnc, currentMccMnc)) {
                            restrictedCount += 1;
                        }
                        continue;
                    }
                    // Example: window start 1000 and max interval 5000 still retry at time 6000
                    // and exhaust at 6001; a start of 0 opens the window now.
                    if (mccMncRetryStart == 0L
                            || (mccMncRetryStart + simRestrictionConfig.getMaxRetryIntervalMillis() >= System.currentTimeMillis())) {
                        LOGGER.warn("Couldn't get MCC MNC, retrying after delay");
                        if (mccMncRetryStart == 0L) {
                            mccMncRetryStart = System.currentTimeMillis();
                        }
                        onRetryDelay();
                        blocked = true;
                        continue;
                    }
                    // -1 marks exhaustion and stops the loop; from then on isMccMncUnavailable
                    // pauses before this loop runs.
                    mccMncRetryStart = -1L;
                    LOGGER.warn("Couldn't get MCC MNC");
                    simRestrictionHandler.onSimRestricted(mccMnc, currentMccMnc);
                    retriesExhausted = true;
                    blocked = true;
                    break;
                }
                // All entries must be disallowed. A blank entry in retry counts toward the size
                // but not the restricted count. Example: one disallowed and one retrying entry
                // give 1 of 2, so the result is blocked but handled stays false and onSimCleared
                // is still called.
                if (restrictedCount == mccMncAllowed.size()) {
                    LOGGER.warn("Disallowed MCC MNC, pausing " + mccMncAllowed.get(0));
                    simRestrictionHandler.onSimRestricted(mccMncAllowed.get(0), currentMccMnc);
                    blocked = true;
                    handled = true;
                } else {
                    handled = retriesExhausted;
                }
            } else {
                handled = false;
            }

            if (!handled) {
                simRestrictionHandler.onSimCleared();
            }
        }
        return blocked;
    }

    /**
     * Receives settings change events through the Guava event bus annotation. Turning ENABLED off
     * while connected records the current connection as lastConnectionInfo, so evaluation will not
     * show notification 11 again for an equal connection. Every ENABLED change refreshes
     * protection status, and a protected network id change arms the local-services query before
     * the watched-key evaluation runs.
     */
    @Override
    @com.google.common.eventbus.Subscribe
    public void onPreferenceChanged(PreferenceChangedEvent event) {
        String key = event.key;
        if (key.equals("enabled")) {
            if (!preferenceStore.getBoolean(ConfigKey.ENABLED) && networkMonitor.isConnected()) {
                WifiSecurityType security = WifiSecurityType.NOT_APPLICABLE;
                ConnectionType connectionType = networkMonitor.activeConnectionType;
                String ssid;
                if (networkMonitor.activeConnectionType == ConnectionType.WIFI) {
                    ssid = wifiInfo.getSsid();
                } else {
                    ssid = networkMonitor.activeConnectionType.name();
                }
                ConnectionTypeInfo connectionTypeInfo = new ConnectionTypeInfo(connectionType, null, security);
                if (ssid == null) {
                    connectionTypeInfo.ssid = connectionType.name();
                } else {
                    connectionTypeInfo.ssid = ssid;
                }
                lastConnectionInfo = connectionTypeInfo;
            }
            protectionStatus.onStatusRefresh();
        } else if (event.key.equals("protcted_network_id")) {
            protectedNetworkChanged = true;
        }

        if (watchedPreferenceKeys.contains(key)) {
            LOGGER.warn("onSharedPreferenceChange: preference=" + event.key);
            evaluateConnectionChange(false, null, SystemEventType.SETTINGS_CHANGE);
        }
    }

    /**
     * Hook called when wifi reaches COMPLETED supplicant state in the enabled, non-hotspot branch,
     * before the wifi-allowed check.
     */
    public void onWifiStateChanged(SystemEventType kind) {

    }




    /**
     * Holds the network state of the evaluation in progress and keeps the last network type in the
     * settings store, where -1 marks a disconnect.
     */
    public static class ConnectionTracker {
        public NetworkState connectionInfo;
        public final AgentSettings preferences;

        /**
         * True only when the state has a broadcast intent whose networkInfo extra is missing or
         * not a VPN network; a null state or a state without an intent is not valid.
         */
        public final boolean hasValidNetwork() {
            boolean hasValidNetwork = false;
            if (this.connectionInfo != null) {
                Intent intent = ((WifiNetworkState) this.connectionInfo).intent;
                boolean isVpnSource = false;
                if (intent != null) {
                    NetworkInfo info = intent.getParcelableExtra("networkInfo");
                    if (info != null && info.getType() == ConnectivityManager.TYPE_VPN) {
                        isVpnSource = true;
                    }
                }

                if (!isVpnSource && ((WifiNetworkState) this.connectionInfo).intent != null) {
                    hasValidNetwork = true;
                }
            }

            return hasValidNetwork;
        }

        public ConnectionTracker(AgentSettings preferences) {
            this.preferences = preferences;
        }

        public final Integer getLastNetworkType() {
            return this.preferences.getInt(ConfigKey.LAST_NETWORK_TYPE);
        }

        public final void saveNetworkType(int networkType) {
            this.preferences.putInt(ConfigKey.LAST_NETWORK_TYPE,
                    networkType);
        }

        /**
         * For a valid, connected state, compares with the stored type and then stores the current
         * one, so each change is reported once. Example: stored -1 after a disconnect and a wifi
         * type now gives true; the next call on wifi gives false.
         */
        public boolean checkNetworkTypeChanged() {
            boolean networkTypeChanged = false;
            if (hasValidNetwork() && ((WifiNetworkState) this.connectionInfo).isConnected()) {
                int networkType = ((WifiNetworkState) this.connectionInfo).getNetworkType();

                if (getLastNetworkType().intValue() != networkType) {
                    networkTypeChanged = true;
                }

                if (networkTypeChanged) {
                    LOGGER.warn("Connection changed: lastNetworkType={} currentNetworkType={}",
                            getLastNetworkType(),
                            networkType);
                }
                this.saveNetworkType(networkType);
            }

            return networkTypeChanged;
        }
    }
}
