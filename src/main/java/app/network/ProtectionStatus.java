/*
 * Combines network, VPN and session signals into one protected verdict and forwards every change
 * to registered listeners. The object registers itself with the session, the validator API and the
 * network monitor. Most setters store a value only when it differs, pass it to a snapshot of the
 * listener list, then recompute isProtected and hand the result to setProtected. setProtected logs
 * an event and notifies listeners only when the verdict actually flips. Derived checks such as
 * isOffNet, isOnNet and isInitializing read several fields at once.
 */
package app.network;

import com.melvinor.akamai.protocol.wirerepresentation.ValidatorAPI;
import com.mobophiles.agent.messaging.model.ConnectionType;

import app.vpn.control.VpnController;
import app.config.policy.BuildFlags;
import app.config.policy.ConfigKey;
import app.config.policy.NetworkRedirectState;
import app.config.policy.AgentSettings;
import app.config.policy.LoggerFactory;
import app.shared.protection.ProtectionStatusProvider;
import app.shared.protection.monitor.network.NetworkMonitor;
import app.shared.session.Session;
import app.shared.status.StatusListener;
import app.service.events.EventLogger;
import app.agent.text.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Tracks the protection status
 */
public class ProtectionStatus implements ProtectionStatusProvider, StatusListener {
    public static final Logger log = LoggerFactory.INSTANCE.loggerFactory.getLogger(ProtectionStatus.class.getSimpleName());
    /**
     * Supplies isAuthorized, one of the conditions on isProtected's second path.
     */
    public final VpnController authorization;
    public final EventLogger eventLogger;
    /**
     * Guarded by its own monitor; every fan-out copies it under that lock and calls listeners
     * outside it, so a callback may register or unregister without disturbing the iteration.
     */
    public final List<StatusListener> listeners = new ArrayList<>();
    public final NetworkMonitor networkMonitor;
    public final Session settings;
    public final AgentSettings policy;

    public boolean captiveNetwork;
    public ConnectionType connectionType;
    public boolean hotspotActive;
    public boolean otherVpnEnabled;
    public boolean protectedStatus;
    /**
     * Only stored, forwarded and logged; isRegistered asks the network monitor instead of reading
     * this field.
     */
    public boolean registered;
    public NetworkRedirectState redirectingState;
    public boolean suspended;

    /**
     * Null means not yet known; isOffNet counts null as off-net, and isInitializing counts it as
     * still initializing while redirection is STOPPED.
     */
    public Boolean offNet = null;
    /**
     * Null until the first setProviderGood; isProviderGood treats null as false.
     */
    public Boolean providerGood;

    public boolean onNet;
    /**
     * When set, it overrides offNet in isOffNet and makes isOnNet true.
     */
    public String protectedNetworkId;

    public ProtectionStatus(
            Session settings,
            ValidatorAPI validatorAPI,
            NetworkMonitor monitor,
            VpnController authorization,
            EventLogger eventLogger,
            AgentSettings policy,
            ConnectionType connectionType)
    {
        this.settings = settings;
        this.networkMonitor = monitor;
        this.authorization = authorization;
        this.eventLogger = eventLogger;
        this.policy = policy;
        this.connectionType = connectionType;
        // The fields are assigned before these registrations, because from here on the object can
        // receive callbacks from the session, the validator API and the monitor.
        synchronized (settings) {
            settings.listeners.add(this);
        }
        validatorAPI.registerProtectionStatusChangeListener(this);
        monitor.registerProtectionStatusChangeListener(this);
    }

    /**
     * These methods are synchronized, so the setters that fan out inside synchronized (this) run
     * one at a time with them.
     */
    public final synchronized void notifyOffNet(boolean offNet) {
        List<StatusListener> list;
        synchronized (listeners) {
            list = new LinkedList<>(listeners);
        }
        for (StatusListener statusListener : list) {
            statusListener.setOffNet(offNet);
        }
    }

    /**
     * Reached from setUserDisabled, which has no change check, so listeners hear every call even
     * when the value is the same.
     */
    public final synchronized void notifyUserDisabled(boolean userDisabled) {
        List<StatusListener> list;
        synchronized (listeners) {
            list = new LinkedList<>(listeners);
        }
        for (StatusListener statusListener : list) {
            statusListener.setUserDisabled(userDisabled);
        }
    }

    public final synchronized void notifyVpnRevoked(boolean vpnRevoked) {
        List<StatusListener> list;
        synchronized (listeners) {
            list = new LinkedList<>(listeners);
        }
        for (StatusListener statusListener : list) {
            statusListener.setVpnProfileRevoked(vpnRevoked);
        }
    }

    @Override
    public void setOnNet(boolean onNet) {
        // Listeners hear the new on-net value before setProtected reports any resulting verdict
        // change.
        if (this.onNet != onNet) {
            this.onNet = onNet;
            log.warn("Status: on-net now {}", onNet);

            synchronized (this)
            {
                List<StatusListener> list;
                synchronized (listeners) {
                    list = new LinkedList<>(listeners);
                }
                for (StatusListener statusListener : list) {
                    statusListener.setOnNet(onNet);
                }
            }
            setProtected(isProtected());
        }
    }

    @Override
    public void setProtected(boolean protectedStatus) {
        // Only a real change logs event 1003 (now protected) or 1004 (now unprotected) and reaches
        // listeners, so callers can recompute freely.
        if (this.protectedStatus != protectedStatus) {
            this.protectedStatus = protectedStatus;
            log.warn("Status: protected now {}", protectedStatus);
            eventLogger.logEvent(
                    System.currentTimeMillis(),
                    protectedStatus ? 1003 : 1004);

            List<StatusListener> listeners;
            synchronized (this.listeners) {

                listeners = new LinkedList<>(this.listeners);
            }
            log.debug("Status: ProtectionStatusChangeListeners - [{}]", listeners);
            for (StatusListener statusListener : listeners) {
                statusListener.setProtected(protectedStatus);
            }
        }
    }

    @Override
    public void setSuspended(boolean suspended) {
        // isProtected does not read suspended; the recompute afterwards reflects only the other
        // inputs.
        if (this.suspended != suspended) {
            this.suspended = suspended;
            log.warn("Status: suspended now {}", suspended);
            synchronized (this) {
                List<StatusListener> list;
                synchronized (listeners) {
                    list = new LinkedList<>(listeners);
                }
                for (StatusListener statusListener : list) {
                    statusListener.setSuspended(suspended);
                }
            }
            setProtected(isProtected());
        }
    }

    @Override
    public void setVpnProfileRevoked(boolean vpnRevoked) {
        // No change check, because the revoked flag is read from policy by isVpnRevoked; this only
        // rebroadcasts and re-derives the verdict.
        log.warn("Status: VPN profile revoked now {}", vpnRevoked);
        notifyVpnRevoked(vpnRevoked);
        setProtected(isProtected());
    }

    @Override
    public void onStatusCode(int statusCode) {
    }

    @Override
    public void onStatusRefresh() {
        // Pass-through only: no state change and no recompute.
        List<StatusListener> listeners;
        synchronized (this.listeners) {
            listeners = new LinkedList<>(this.listeners);
        }
        for (StatusListener listener : listeners) {
            listener.onStatusRefresh();
        }
    }

    @Override
    public void setProtectedNetworkId(String protectedNetworkId) {
        // A null-to-null update is no change; null to a string, or a string to null, is a change;
        // equal strings are ignored.
        boolean idChanged;
        if (this.protectedNetworkId == null) {
            idChanged = protectedNetworkId != null;
        } else {
            idChanged = !this.protectedNetworkId.equals(protectedNetworkId);
        }
        if (idChanged) {
            log.warn("Status: Protected Network ID - {}", protectedNetworkId);
            this.protectedNetworkId = protectedNetworkId;
            // A protected ID sets offNet to FALSE directly, without setOffNet, so off-net
            // listeners are not told; no recompute runs in this method.
            if (hasProtectedNetwork()) {
                offNet = Boolean.FALSE;
            }

            synchronized (this) {
                List<StatusListener> list;
                synchronized (listeners) {
                    list = new LinkedList<>(listeners);
                }
                for (StatusListener listener : list) {
                    listener.setProtectedNetworkId(protectedNetworkId);
                }
            }
        }
    }

    @Override
    public void setOtherVpnEnabled(boolean enabled) {
        // The isProtected chain uses isVpnRevoked(true), which ignores other VPNs, so this flag
        // does not change the verdict.
        if (otherVpnEnabled != enabled) {
            log.warn("Status: Other Vpn enabled - {}", enabled);
            otherVpnEnabled = enabled;
            synchronized (this) {
                List<StatusListener> list;
                synchronized (listeners) {
                    list = new LinkedList<>(listeners);
                }
                for (StatusListener statusListener : list) {
                    statusListener.setOtherVpnEnabled(enabled);
                }
            }
            setProtected(isProtected());
        }
    }

    @Override
    public NetworkRedirectState getRedirectingState() {
        return redirectingState;
    }

    @Override
    public void setOffNet(boolean isOffNet) {
        // Null always counts as a change, so the first report is broadcast even when it is false;
        // the null test comes before the unboxing comparison.
        if (offNet == null || offNet != isOffNet) {
            offNet = isOffNet;
            log.warn("Status: off-net now {}", this.offNet);
            notifyOffNet(isOffNet);
            setProtected(isProtected());
        }
    }

    @Override
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    @Override
    public boolean isUserDisabled() {
        // Either session switch being off counts as user-disabled. Verbose builds log these checks
        // at warn level, others at info.
        boolean isEnabled = settings.isEnabled();
        boolean isSafeWebEnabled = settings.isSafeWebEnabled();
        boolean isUserDisabled = !isEnabled || !isSafeWebEnabled;
        if (BuildFlags.isVerbose()) {
            log.warn("isUserDisabled={} isEnabled={} isSafeWebEnabled={}", isUserDisabled, isEnabled, isSafeWebEnabled);
        } else {
            log.info("isUserDisabled={} isEnabled={} isSafeWebEnabled={}", isUserDisabled, isEnabled, isSafeWebEnabled);
        }
        return isUserDisabled;
    }

    @Override
    public boolean isSuspended() {
        return suspended;
    }

    @Override
    public boolean isVpnProfileRevoked() {
        return isVpnRevoked(true);
    }

    public boolean isVpnRevoked(boolean ignoreOtherVpn) {
        boolean isUserRevoked = policy.getBoolean(ConfigKey.VPN_REVOKED);
        // Example: VPN_REVOKED true and another VPN enabled: the true variant reports revoked, the
        // false variant does not.
        boolean isVPNProfileRevoked = isUserRevoked && (ignoreOtherVpn || !otherVpnEnabled);
        if (BuildFlags.isVerbose()) {
            log.warn("isVPNProfileRevoked={} isUserRevoked={} ignoreOtherVpn={} otherVpnEnabled={}", isVPNProfileRevoked, isUserRevoked, ignoreOtherVpn, otherVpnEnabled);
        } else {
            log.info("isVPNProfileRevoked={} isUserRevoked={} ignoreOtherVpn={} otherVpnEnabled={}", isVPNProfileRevoked, isUserRevoked, ignoreOtherVpn, otherVpnEnabled);
        }
        return isVPNProfileRevoked;
    }

    @Override
    public boolean isOffNet() {
        // Example: no protected ID and offNet null gives true; any protected ID gives false,
        // whatever offNet holds.
        boolean isOffNet = !hasProtectedNetwork() && (offNet == null || offNet);
        if (BuildFlags.isVerbose()) {
            log.warn("isOffNet={}", isOffNet);
        } else {
            log.info("isOffNet={}", isOffNet);
        }
        return isOffNet;
    }

    @Override
    public boolean isRegistered() {
        return networkMonitor.isRegistered();
    }

    @Override
    public boolean isProtected() {
        // Path one: a protected ID, a known connection type, not user-disabled and not revoked.
        // Otherwise path two needs all of: not initializing, not revoked, not user-disabled,
        // redirection STARTED, provider good, controller authorized, and on-net or off-net.
        // Example: no ID, STARTED, offNet FALSE, onNet false, everything else good: neither on-net
        // nor off-net, so the result is false.
        return hasProtectedNetwork() && hasKnownConnectionType() && !isUserDisabled() && !isVpnProfileRevoked() || (isInitializing() || isVpnProfileRevoked() || isUserDisabled() || !isRedirecting() || !isProviderGood() || !authorization.isAuthorized() || !isOnNet() && !isOffNet() ? false : true);
    }

    @Override
    public boolean isProviderGood() {
        boolean isProviderGood = Boolean.TRUE.equals(providerGood);
        if (BuildFlags.isVerbose()) {
            log.warn("isProviderGood={}", isProviderGood);
        } else {
            log.info("isProviderGood={}", isProviderGood);
        }
        return isProviderGood;
    }

    @Override
    public boolean isInitializing() {
        boolean isInitializing;
        // Initializing before any redirect state arrives, while it is STARTING, and while it is
        // STOPPED with offNet unknown; reaching STOPPED resets offNet, so this stays true until
        // setOffNet reports again.
        if (redirectingState == null || redirectingState == NetworkRedirectState.STARTING ||
                (offNet == null && redirectingState == NetworkRedirectState.STOPPED)) {
            isInitializing = true;
        } else {
            isInitializing = false;
        }
        if (BuildFlags.isVerbose()) {
            log.warn("isInitializing={} isRegistered={} networkTrafficRedirectingState={} offNet={}", isInitializing, registered, redirectingState, offNet);
        } else {
            log.info("isInitializing={} isRegistered={} networkTrafficRedirectingState={} offNet={}", isInitializing, registered, redirectingState, offNet);
        }
        return isInitializing;
    }

    @Override
    public void setProviderGood(boolean providerGood) {
        // Null counts as a change, as in setOffNet; unlike most setters, this fan-out does not
        // hold this object's monitor.
        if (this.providerGood == null || this.providerGood != providerGood) {
            this.providerGood = providerGood;
            log.warn("Status: providerGood now {}", this.providerGood);
            List<StatusListener> list;
            synchronized (listeners) {
                list = new LinkedList<>(listeners);
            }
            for (StatusListener statusListener : list) {
                statusListener.setProviderGood(providerGood);
            }
            setProtected(isProtected());
        }
    }

    @Override
    public boolean isCaptiveNetwork() {
        return captiveNetwork;
    }

    @Override
    public boolean isOtherVpnEnabled() {
        return otherVpnEnabled;
    }

    @Override
    public boolean isHotspotActive() {
        return hotspotActive;
    }

    public boolean hasProtectedNetwork() {
        // Drives isOnNet, isOffNet and the first isProtected path.
        return !StringUtils.isEmpty(protectedNetworkId);
    }

    @Override
    public void setHotspotActive(boolean hotspotActive) {
        if (this.hotspotActive != hotspotActive) {
            log.warn("Status: Hotspot active - {}", hotspotActive);
            this.hotspotActive = hotspotActive;
            synchronized (this) {
                List<StatusListener> list;
                synchronized (listeners) {
                    list = new LinkedList<>(listeners);
                }
                for (StatusListener statusListener : list) {
                    statusListener.setHotspotActive(hotspotActive);
                }
            }
            setProtected(isProtected());
        }
    }

    @Override
    public void onNetworkTrafficRedirectingStateChange(NetworkRedirectState redirectingState) {
        if (this.redirectingState != redirectingState) {
            this.redirectingState = redirectingState;
            // Entering STOPPED discards the off-net reading so that it has to be reported again.
            if (redirectingState == NetworkRedirectState.STOPPED) {
                log.warn("Status: networkTrafficRedirectingState now {}, offNet now null", redirectingState);
                offNet = null;
            } else {
                log.warn("Status: networkTrafficRedirectingState now {}", redirectingState);
            }
            List<StatusListener> local;
            synchronized (listeners) {
                local = new LinkedList<>(listeners);
            }
            for (StatusListener statusListener : local) {
                statusListener.onNetworkTrafficRedirectingStateChange(redirectingState);
            }
            setProtected(isProtected());
        }
    }

    @Override
    public String getProtectedNetworkId() {
        return protectedNetworkId;
    }

    @Override
    public void setCaptiveNetwork(boolean captiveNetwork) {
        if (this.captiveNetwork != captiveNetwork) {
            this.captiveNetwork = captiveNetwork;
            log.warn("Status: Captive Network Changed - {}", captiveNetwork);
            synchronized (this) {
                List<StatusListener> list;
                synchronized (listeners) {
                    list = new LinkedList<>(listeners);
                }
                for (StatusListener statusListener : list) {
                    statusListener.setCaptiveNetwork(captiveNetwork);
                }
            }
        }
    }

    @Override
    public void setConnectionType(ConnectionType connectionType) {
        if (this.connectionType != connectionType) {
            this.connectionType = connectionType;
            // Any type other than WIFI, null included, clears the protected ID through
            // setProtectedNetworkId, so listeners hear the ID change before the new connection
            // type.
            if (connectionType != null && ConnectionType.WIFI == connectionType) {
                log.warn("Status: connectionType now WIFI", connectionType);
            } else {
                log.warn("Status: connectionType now {}, resetting Protected Network ID", connectionType);
                setProtectedNetworkId(null);
            }
            notifyConnectionType(connectionType);
            setProtected(isProtected());
        }
    }

    public final void notifyConnectionType(ConnectionType connectionType) {
        List<StatusListener> list;
        synchronized (listeners) {
            list = new LinkedList<>(listeners);
        }
        for (StatusListener statusListener : list) {
            statusListener.setConnectionType(connectionType);
        }
    }

    @Override
    public void registerProtectionStatusChangeListener(StatusListener listener) {
        synchronized (listeners) {
            // The list is an ArrayList, so registering twice delivers each event twice, and
            // unregistering removes one occurrence.
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterProtectionStatusChangeListener(StatusListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void setRegistered(boolean registered) {
        if (this.registered != registered) {
            // isProtected does not read this field; the recompute only picks up the other inputs.
            this.registered = registered;
            synchronized (this) {
                List<StatusListener> list;
                synchronized (listeners) {
                    list = new LinkedList<>(listeners);
                }
                for (StatusListener statusListener : list) {
                    statusListener.setRegistered(registered);
                }
            }
            log.warn("Status: registered now {}", this.registered);
            setProtected(isProtected());
        }
    }

    @Override
    public void setUserDisabled(boolean userDisabled) {
        log.warn("Status: user disabled now {}", userDisabled);
        notifyUserDisabled(userDisabled);
        setProtected(isProtected());
    }

    @Override
    public boolean isOnNet() {
        if (BuildFlags.isVerbose()) {

            log.warn("onNet={}, protectedNetworkId={}", this.onNet, this.protectedNetworkId);
        } else {
            log.info("onNet={}, protectedNetworkId={}", this.onNet, this.protectedNetworkId);
        }
        // A protected ID counts as on-net even when the onNet flag is false.
        return onNet || hasProtectedNetwork();
    }

    public boolean hasKnownConnectionType() {
        // Null, NONE and NA all count as unknown, which blocks isProtected's first path.
        return connectionType != null && ConnectionType.NONE != connectionType && ConnectionType.NA != connectionType;
    }

    public final boolean isRedirecting() {
        boolean isRedirecting;
        // Only STARTED counts; STARTING, STOPPED and null all give false.
        if (NetworkRedirectState.STARTED == redirectingState) {
            isRedirecting = true;
        } else {
            isRedirecting = false;
        }
        if (BuildFlags.isVerbose()) {

            log.warn("isRedirecting={}", isRedirecting);
        } else {
            log.info("isRedirecting={}", isRedirecting);
        }
        return isRedirecting;
    }

    @Override
    public String toString() {
        // Calls the logging getters, so building this string writes several status lines and
        // queries the monitor, session, policy and controller.
        return "ProtectionStatus{" +
                "registered=" + isRegistered() +
                ", offNet=" + this.offNet +
                ", onNet=" + this.onNet +
                ", suspended=" + this.suspended +
                ", redirecting=" + this.redirectingState +
                ", initializing=" + this.isInitializing() +
                ", userDisabled=" + this.isUserDisabled() +
                ", isVpnProfileRevoked=" + this.isVpnProfileRevoked() +
                ", connectionType=" + this.connectionType +
                ", haveAuthZ=" + this.authorization.isAuthorized() +
                ", isProviderGood=" + this.isProviderGood() +
                ", protectedNetworkId=" + this.protectedNetworkId + '}';
    }
}
