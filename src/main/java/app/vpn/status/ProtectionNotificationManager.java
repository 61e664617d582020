/*
 * Turns the shared VPN protection state into one status value, user-facing text and an unprotected
 * notification, and pushes status configs to registered protection listeners. The constructor adds
 * the instance to the state object's listener list, and nearly every state callback just calls
 * updateNotification. That method notifies listeners, then compares the current protection flag
 * with the one saved on its previous call to show, cancel or skip notification 20. Status and text
 * methods first pass the given redirect state into the state object, then read its flags; UI gates
 * combine base-class answers with the controller's user-control flag.
 */
package app.vpn.status;

import com.mobophiles.agent.messaging.model.ConnectionType;
import com.mobophiles.common.config.FeatureUIConfig;
import com.mobophiles.common.config.LocalizedTextConfig;
import com.mobophiles.common.config.MoboConfigInstance;
import com.mobophiles.common.config.ProtectionStatusConfig;

import app.vpn.control.VpnController;
import app.config.policy.BuildFlags;
import app.config.policy.AgentSettings;
import app.config.policy.NetworkRedirectState;
import app.config.policy.ProtectionMode;
import app.config.policy.LoggerFactory;
import app.common.feature.state.FeatureState;
import app.common.feature.state.StatusProvider;
import app.shared.status.StatusListener;
import app.common.protection.AbstractProtectionStatus;
import app.common.protection.ProtectionStatus;
import app.shared.session.Session;
import agent.connectivity.v4.Notifier;

import org.slf4j.Logger;

public class ProtectionNotificationManager extends AbstractProtectionStatus implements StatusListener {
    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(ProtectionNotificationManager.class.getSimpleName());
    /**
     * Set by a connection type change and cleared only when a notification is suppressed for it,
     * so one connection change can suppress at most one unprotected notification.
     */
    public boolean connectionChanged;
    public final app.network.ProtectionStatus vpnState;
    public final VpnController vpnController;
    /**
     * Starts false, so a first update while protected cancels notification 20, and a first update
     * while unprotected shows nothing.
     */
    public boolean wasProtected;

    @Override
    public void setProtected(boolean value) {
        updateNotification();
    }

    @Override
    public void onStatusCode(int value) {
    }

    @Override
    public void setOtherVpnEnabled(boolean value) {
        updateNotification();
    }

    @Override
    public void setProviderGood(boolean value) {
        updateNotification();
    }

    @Override
    public void setProtectedNetworkId(String protectedNetworkId) {
        updateNotification();
    }

    @Override
    public void setCaptiveNetwork(boolean value) {
        updateNotification();
    }

    @Override
    public void setOnNet(boolean value) {
        updateNotification();
    }

    @Override
    public void setHotspotActive(boolean value) {
        updateNotification();
    }

    @Override
    public void onNetworkTrafficRedirectingStateChange(NetworkRedirectState networkRedirectState) {
        updateNotification();
    }

    @Override
    public void setRegistered(boolean value) {
        updateNotification();
    }

    @Override
    public void setVpnProfileRevoked(boolean value) {
        updateNotification();
    }

    @Override
    public void onStatusRefresh() {
        this.vpnState.isProtected();
        updateNotification();
    }

    @Override
    public void setSuspended(boolean value) {
        updateNotification();
    }

    @Override
    public void setUserDisabled(boolean value) {
        updateNotification();
    }

    @Override
    public void setOffNet(boolean value) {
        updateNotification();
    }

    @Override
    public void setConnectionType(ConnectionType connectionType) {
        // Set before updating so the same update can already suppress the notification.
        this.connectionChanged = true;
        updateNotification();
    }

    public ProtectionNotificationManager(AgentSettings agentSettings, Session session, Notifier notifier, app.network.ProtectionStatus vpnState, VpnController vpnController) {
        super(agentSettings, session, notifier);
        this.vpnState = vpnState;
        this.vpnController = vpnController;
        // Registration holds vpnState's monitor, serializing it with other code that locks
        // vpnState around its listeners.
        synchronized (vpnState) {
            vpnState.listeners.add(this);
        }
    }

    @Override
    public boolean isUiEnabled() {
        // The UI needs both conditions, whereas protection below counts as enabled if either
        // holds.
        return super.isUiEnabled() && this.vpnController.isUserControlEnabled();
    }

    @Override
    public boolean isProtectionEnabled() {
        return super.isProtectionEnabled() || this.vpnController.isUserControlEnabled();
    }

    @Override
    public boolean shouldShowToggle() {
        FeatureUIConfig featureUI = MoboConfigInstance.get().getGlobal().getFeatureUI();
        // With exactly one feature displayed the toggle is hidden whatever the other flags say.
        if (featureUI.getNumberFeaturesDisplayed() == 1) {
            return false;
        }
        return featureUI.isShowGlobalEnabledToggle() || this.vpnController.isUserControlEnabled();
    }

    @Override
    public boolean canShowAppBar(FeatureUIConfig.BaseFeatureUIConfig baseFeatureUIConfig) {
        return !baseFeatureUIConfig.isHideAppBarSettings() && this.vpnController.isUserControlEnabled();
    }

    public final ProtectionStatus getCurrentStatus() {
        return getProtectionStatus(this.vpnState.redirectingState);
    }

    public ProtectionStatusConfig getStatusConfig() {
        return new ProtectionStatusConfig(this, this.vpnState);
    }

    @Override
    public FeatureState.State getToggleState(ProtectionMode protectionMode, ConnectionType connectionType, NetworkRedirectState networkRedirectState) {
        // Depends on ProtectionMode declaration order, so reordering that enum changes which mode
        // is answered from app.network.ProtectionStatus.
        if (protectionMode.ordinal() != 2) {
            return super.getToggleState(protectionMode, connectionType, networkRedirectState);
        }
        // For this mode the redirect state is pushed into vpnState first; protected gives ENABLED,
        // else initializing gives ENABLED_NOT_RUNNING, else DISABLED.
        this.vpnState.onNetworkTrafficRedirectingStateChange(networkRedirectState);
        return this.vpnState.isProtected() ? FeatureState.State.ENABLED : this.vpnState.isInitializing() ? FeatureState.State.ENABLED_NOT_RUNNING : FeatureState.State.DISABLED;
    }

    @Override
    public ProtectionStatus getProtectionStatus(NetworkRedirectState networkRedirectState) {
        ProtectionStatus protectionStatus;
        // Pushed first so every check below sees the caller's redirect state.
        this.vpnState.onNetworkTrafficRedirectingStateChange(networkRedirectState);
        // Checks run in priority order and the first match wins; for example a registered, enabled
        // device with both a hotspot and a captive network reports HOTSPOT_ENABLED. No branch
        // reports a protected status, so with every check passing the result is UNPROTECTED.
        if (!this.vpnState.isRegistered()) {
            protectionStatus = ProtectionStatus.NOT_ACTIVATED;
        } else if (this.vpnState.isUserDisabled()) {
            protectionStatus = ProtectionStatus.DISABLED;
        } else if (this.vpnState.isVpnRevoked(false)) {
            protectionStatus = ProtectionStatus.VPN_PROFILE_REVOKED;
        } else if (this.vpnState.suspended) {
            protectionStatus = ProtectionStatus.SUSPENDED;
        } else if (this.vpnState.otherVpnEnabled) {
            protectionStatus = ProtectionStatus.OTHER_VPN_ACTIVE;
        } else if (this.vpnState.hotspotActive) {
            protectionStatus = ProtectionStatus.HOTSPOT_ENABLED;
        } else if (this.vpnState.captiveNetwork) {
            protectionStatus = ProtectionStatus.CAPTIVE_PORTAL;
        } else if (this.vpnState.isInitializing()) {
            protectionStatus = ProtectionStatus.INITIALIZING;
        } else if (!this.vpnState.hasKnownConnectionType()) {
            protectionStatus = ProtectionStatus.NO_NETWORK_CONNECTION;
        } else {
            protectionStatus = ProtectionStatus.UNPROTECTED;
        }
        return protectionStatus;
    }

    public final String getStatusMessage() {
        // The status's text key name is looked up in the localized strings and then formatted by
        // the notifier.
        return this.notifier.format(LocalizedTextConfig.get(getCurrentStatus().textKey.name()));
    }

    @Override
    public String getStatusText(ConnectionType connectionType, NetworkRedirectState networkRedirectState, boolean includeDetails) {
        this.vpnState.onNetworkTrafficRedirectingStateChange(networkRedirectState);
        StringBuilder sb = new StringBuilder();
        if (this.vpnState.isProtected()) {
            // Protected text depends only on whether the device is on the local network.
            if (this.vpnState.isOnNet()) {
                sb.append(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.statusProtectedLocalNetwork.name()));
            } else {
                sb.append(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.statusProtectedWifi.name()));
            }
        } else {
            // Unprotected text is the base string, a space, then the status message that explains
            // why.
            sb.append(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.statusUnprotectedBase.name()));
            sb.append(' ');
            sb.append(getStatusMessage());
        }
        // Diagnostic flags listing every condition that currently fails
        if (includeDetails && (BuildFlags.debug || session.isDebugEnabled())) {
            // Each failing check adds a token ending in a comma, except the last, which adds
            // "conn=" plus the first letter of the connection type name. For example, a
            // registered, authorized, redirecting device with a known connection but neither onNet
            // nor offNet yields "offNet=n,onNet=n," with the trailing comma kept.
            String details = (vpnState.isRegistered() ? "" : "reg=n,") + (vpnState.authorization.isAuthorized() ? "" : "authz=n,") + (vpnState.isProviderGood() ? "" : "prov=n,") + ((vpnState.isOffNet() || vpnState.isOnNet()) ? "" : (vpnState.isOffNet() ? "" : "offNet=n,") + (vpnState.onNet ? "" : "onNet=n,")) + (vpnState.suspended ? "suspended," : "") + (vpnState.isInitializing() ? "init," : "") + (vpnState.isUserDisabled() ? "disabled," : "") + (vpnState.isVpnProfileRevoked() ? "vpnRevoked," : "") + (vpnState.isRedirecting() ? "" : "redirecting=" + vpnState.redirectingState + ",") + (vpnState.hasKnownConnectionType() ? "" : "conn=" + vpnState.connectionType.name().charAt(0));
            // The "=" separator is added only when at least one token was produced.
            if (details.length() > 0) {
                sb.append("=");
                sb.append(details);
            }
        }
        String statusText = this.notifier.format(sb.toString());
        LOG.debug("getStatusText: {}", statusText);
        return statusText;
    }

    @Override
    public String getStatusSummary(ConnectionType connectionType, NetworkRedirectState networkRedirectState) {
        return getStatusText(connectionType, networkRedirectState, true);
    }

    /**
     * Runs under this object's monitor and listenerLock; each non-null listener gets its own fresh
     * status config before the notification decision is made.
     */
    public final synchronized void updateNotification() {
        synchronized (this.listenerLock) {
            for (StatusProvider.ProtectionListener protectionListener : this.listeners) {
                if (protectionListener != null) {
                    protectionListener.onStatusChanged(getStatusConfig());
                }
            }
        }
        // Read once so the log, the branch taken and the saved wasProtected all agree.
        boolean isProtected = this.vpnState.isProtected();
        // With notifications disabled nothing is shown or cancelled, but wasProtected is still
        // updated below.
        if (this.notificationsEnabled) {
            LOG.debug("updateUnprotectedNotification() isCurrentlyProtected={}, wasProtected={}", isProtected, this.wasProtected);
            if (!isProtected) {
                // Because wasProtected is set to false afterwards, a protected, then initializing,
                // then unprotected sequence never shows the notification.
                if (this.vpnState.isInitializing()) {
                    LOG.info("Status: Initializing, skipping unprotected notification, {}", this.vpnState);
                } else if (this.wasProtected) {
                    ProtectionStatus protectionStatus = getProtectionStatus(this.vpnState.redirectingState);
                    // A connection change that leaves the device merely unprotected is not notified
                    boolean suppress = this.connectionChanged && protectionStatus == ProtectionStatus.UNPROTECTED;
                    // The message is built and logged even when the notification is suppressed.
                    String statusMessage = getStatusMessage();
                    LOG.warn("Status: Unprotected, showing unprotected notification, {}", statusMessage);
                    if (!suppress) {
                        // Id 20 matches the cancelNotification call below, so a later return to
                        // protection removes this notification.
                        this.notifier.showNotification(20, this.notifier.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifUnprotectedTitle.name())), this.notifier.format(statusMessage), true, true, "ic_status_disabled");
                    } else {
                        LOG.warn("Status: Unprotected, not notifying, {}", this.vpnState);
                        this.connectionChanged = false;
                    }
                } else {
                    LOG.info("Status: Unprotected, already showing unprotected notification, {}", this.vpnState);
                }
            } else if (!this.wasProtected) {
                LOG.info("Status: Protected, clearing unprotected notification, {}", this.vpnState);
                this.notifier.cancelNotification(20);
            } else {
                LOG.info("Status: Protected, already cleared unprotected notification, {}", this.vpnState);
            }
        }
        // Saved on every call, whatever branch ran, so the next update compares against this one.
        this.wasProtected = isProtected;
    }
}
